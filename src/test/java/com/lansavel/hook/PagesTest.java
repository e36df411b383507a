/*
 * Starts a Web server over the fixture's host and exercises the admin pages, repository lists and
 * activity endpoints over real HTTP. request adds Basic auth for a named user, get, post and form
 * build on it, and form turns key and value pairs into a URL-encoded body. Saved settings are read
 * back from the fixture's settings map, and the audit log under the temp directory shows which
 * changes were recorded. Each test gets a fresh fixture and server, and the server is stopped
 * after the test.
 */
package com.lansavel.hook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.scheduler.config.JobId;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;
import standin.HostFixture;
import standin.Web;

/** The app's pages, served by the stand-in host as a browser or curl reaches them. */
class PagesTest {

    @TempDir
    Path tmp;

    HostFixture f;
    Web web;
    String base;
    final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void start() throws Exception {
        f = new HostFixture(tmp);
        web = new Web(f.host, 0);
        // Port 0 lets start bind a free port, and the port it returns goes into the base URL.
        base = "http://127.0.0.1:" + web.start() + "/plugins/servlet/";
    }

    @AfterEach
    void stop() throws Exception {
        web.stop();
    }

    HttpResponse<String> get(String user, String path) throws Exception {
        return client.send(request(user, path).GET().build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpResponse<String> post(String user, String path, String contentType, String body) throws Exception {
        return client.send(request(user, path).header("Content-Type", contentType)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Arguments alternate key and value, so an even count is needed, and only the values are
     * URL-encoded; for example ("r","1","o_branch","yes") becomes r=1&o_branch=yes.
     */
    HttpResponse<String> form(String user, String path, String... pairs) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            body.append(body.length() > 0 ? "&" : "").append(pairs[i]).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return post(user, path, "application/x-www-form-urlencoded", body.toString());
    }

    /**
     * A null user sends no Authorization header, which makes the request anonymous; a named user
     * authenticates with the fixed password x.
     */
    HttpRequest.Builder request(String user, String path) {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(base + path));
        if (user != null) {
            b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":x").getBytes(StandardCharsets.UTF_8)));
        }
        return b;
    }

    /**
     * Returns an empty string before anything has been audited, so the contains checks fail rather
     * than throw.
     */
    String audit() throws Exception {
        Path log = tmp.resolve("data/audit.log");
        return Files.exists(log) ? Files.readString(log) : "";
    }

    @Test
    void settingsAreReadAndSavedAsJsonAndAsForms() throws Exception {
        // The JSON view lists each global setting with its default, for example Hdpr for the
        // no-deletes rule.
        Map json = Java2Json.parseToMap(get("admin", "bb_hook_admin?json=yes").body());
        assertEquals("Hdpr", json.get("pushPolicyNoDeletesOn"));
        assertEquals("yes", json.get("tagDeletesAllowed"));
        json.remove("banner");
        // A JSON save must carry every property: dropping banner gives 400, and the response lists
        // banner under missingProperties.
        HttpResponse<String> res = post("admin", "bb_hook_admin", "application/json", Java2Json.format(json));
        assertEquals(400, res.statusCode());
        assertEquals(List.of("banner"), Java2Json.parseToMap(res.body()).get("missingProperties"));
        json.put("banner", "Team rules apply");
        res = post("admin", "bb_hook_admin", "application/json", Java2Json.format(json));
        assertEquals(200, res.statusCode(), res.body());
        assertEquals("Team rules apply", f.settings.get(Config.BANNER));
        assertEquals("yes", f.settings.get(Config.TAG_CREATES_ALLOWED));

        // An o_branch override flag in a global save is refused with 400, and the response
        // mentions referencedOverrides.
        json.put("o_branch", true);
        res = post("admin", "bb_hook_admin", "application/json", Java2Json.format(json));
        assertEquals(400, res.statusCode());
        assertTrue(res.body().contains("referencedOverrides"));

        // A form save on repository 1 redirects to a Location ending in ?bbPost=1&p=1&r=1 and
        // stores the value under a key suffixed _r_1. The repository JSON then shows the override
        // flag and leaves out banner.
        res = form("admin", "bb_hook_admin/mini/PROJ/app/get?r=1", "r", "1", "o_branch", "yes", "pushPolicyNoDeletesOn", "t");
        assertEquals(302, res.statusCode());
        assertTrue(res.headers().firstValue("Location").get().endsWith("?bbPost=1&p=1&r=1"));
        assertEquals("t", f.settings.get(Config.PUSH_POLICY_NO_DELETES_ON + "_r_1"));
        json = Java2Json.parseToMap(get("admin", "bb_hook_admin/mini/PROJ/app/get?r=1&json=yes").body());
        assertEquals("t", json.get("pushPolicyNoDeletesOn"));
        assertEquals(true, json.get("o_branch"));
        assertFalse(json.containsKey("banner"));

        // The single tagDeletesAllowed value creates is stored for the repository as deletes no
        // and creates yes, and it reads back as creates.
        form("admin", "bb_hook_admin/mini/PROJ/app/get?r=1", "r", "1", "o_tagNaming", "yes", "tagDeletesAllowed", "creates");
        assertEquals("no", f.settings.get(Config.TAG_DELETES_ALLOWED + "_r_1"));
        assertEquals("yes", f.settings.get(Config.TAG_CREATES_ALLOWED + "_r_1"));
        json = Java2Json.parseToMap(get("admin", "bb_hook_admin/mini/PROJ/app/get?r=1&json=yes").body());
        assertEquals("creates", json.get("tagDeletesAllowed"));
        assertEquals(true, json.get("o_tagNaming"));

        // users deleted since they were chosen
        f.settings.put(Config.HOOK_EXEMPTIONS_USERS, "3,99");
        f.settings.put(Config.JIRA_IMPERSONATOR, "@98");
        // Ids 99 and 98 match no user, yet the page still renders, and the exempt-users box shows
        // only bob.
        String html = get("admin", "bb_hook_admin/mini/PROJ/app/get?r=1").body();
        assertTrue(html.contains("<option value=\"yes\" selected>override here</option>") && html.contains("name=\"hookExemptUsers\">bob</textarea>"), html);
        // The audit log must record both the global save and the repository save, each with its
        // affected scope and the values it changed.
        String log = audit();
        assertTrue(log.contains("affected=[MISC Control-Freak-GlobalSettings]") && log.contains("\"banner\":\"Team rules apply\""), log);
        assertTrue(log.contains("affected=[REPOSITORY PROJ/app (1)]") && log.contains("\"override_branch\":\"yes\""), log);
    }

    @Test
    void lockedScopesAreReadOnlyAndAnonymousIsRefused() throws Exception {
        // Anonymous requests get 401; bob cannot open the project page and alice cannot open the
        // global page, though alice can open the project page.
        assertEquals(401, get(null, "bb_hook_admin").statusCode());
        assertEquals(401, get("bob", "bb_hook_admin/mini/PROJ/get?p=1").statusCode());
        assertEquals(200, get("alice", "bb_hook_admin/mini/PROJ/get?p=1").statusCode());
        assertEquals(401, get("alice", "bb_hook_admin?bbPage=cfGlobalControl").statusCode());

        // Locking project 1 from the global control page stores yes under the project-suffixed
        // key, and the page then shows PROJ as locked.
        HttpResponse<String> res = form("admin", "bb_hook_admin", "bbPage", "cfGlobalControl", "p_1", "lock");
        assertEquals(302, res.statusCode());
        assertEquals("yes", f.settings.get(Config.HOOK_LOCKED_FOR_PROJECTS + "_1"));
        assertTrue(get("admin", "bb_hook_admin?bbPage=cfGlobalControl").body()
                .contains("<td class='bbKey'><a href='http://127.0.0.1:7990/projects/PROJ/permissions'>PROJ</a></td><td class='bbDescription'>Products</td><td class='bbLockStatus bbLocked'>"));

        // While the project is locked, alice sees a disabled Save button, her post is refused with
        // 401, and no project setting is written.
        String page = get("alice", "bb_hook_admin/mini/PROJ/get?p=1").body();
        assertTrue(page.contains("<b>locked</b>") && page.contains("value=\"Save\" disabled"), page);
        assertEquals(401, form("alice", "bb_hook_admin/mini/PROJ/get?p=1", "p", "1", "o_branch", "yes").statusCode());
        assertEquals(null, f.settings.get(Config.PUSH_POLICY_NO_DELETES_ON + "_1"));

        // Unlocking stores no rather than removing the key, and both the lock and the unlock are
        // audited; afterwards alice can save again.
        form("admin", "bb_hook_admin", "bbPage", "cfGlobalControl", "p_1", "unlock");
        assertEquals("no", f.settings.get(Config.HOOK_LOCKED_FOR_PROJECTS + "_1"));
        assertTrue(audit().contains("\"action\":\"lock\"") && audit().contains("\"action\":\"unlock\""));
        assertEquals(302, form("alice", "bb_hook_admin/mini/PROJ/get?p=1", "p", "1", "o_branch", "yes").statusCode());
    }

    @Test
    void permissionAuditListsAUsersAccess() throws Exception {
        // The listing shows bob's details and a CSV link with his id 3, plus one row per
        // repository marking fork, public and the permission level.
        String html = get("admin", "bb_hook_admin?bbPage=cfGlobalPermissions&u=bob").body();
        assertTrue(html.contains("[bob] &lt;bob@example.com&gt; - Bob Developer"), html);
        assertTrue(html.contains("cfFormat=csv&u=3"), html);
        assertTrue(html.contains("OPS/repos/scripts/permissions'>scripts</a>&nbsp;</td><td>Deployment scripts</td><td>&nbsp;</td><td>&nbsp;PUBLIC&nbsp;</td><td class='c'><b>WRITE</b>"), html);
        // The CSV variant is served as text/csv, and its header row names the user as USER=bob.
        HttpResponse<String> csv = get("admin", "bb_hook_admin/x.csv?bbPage=cfGlobalPermissions&cfFormat=csv&u=3");
        assertEquals("text/csv", csv.headers().firstValue("Content-Type").get());
        assertTrue(csv.body().startsWith("PROJECT_KEY,REPO,DESCRIPTION,IS_FORK,IS_PUBLIC,PERMISSION,USER=bob"));
        assertTrue(csv.body().contains("OPS,scripts,Deployment scripts,,PUBLIC,WRITE"), csv.body());
        assertTrue(csv.body().contains("~ALICE,app,Alice's fork of PROJ/app,FORK,,NONE"), csv.body());
        assertTrue(get("admin", "bb_hook_admin?bbPage=cfGlobalPermissions&u=nobody").body().contains("No match for [nobody] found!"));

        // A user whose name holds an apostrophe must appear only HTML-escaped as &#39; and never
        // raw.
        f.host.users.put(7, new Host.User(new JSONObject("{id: 7, name: \"o'neil\", email: \"o@example.com\", displayName: \"O\"}")));
        html = get("admin", "bb_hook_admin?bbPage=cfGlobalPermissions&u=o%27neil").body();
        assertTrue(html.contains("_o&#39;neil_bitbucket-permissions-audit.csv") && !html.contains("o'neil"), html);
    }

    @Test
    void repositoryPagesShowTraceAndSaveTheWhitelist() throws Exception {
        String trace = get("admin", "bb_hook_admin?r=1&bbPage=trace").body();
        assertTrue(trace.contains("<tr><th>Git commits</th><td>0</td></tr>"), trace);
        assertTrue(trace.contains("count: 0"), trace);

        // Whitelist rows arrive as numbered bb_bpwl_k and bb_bpwl_v pairs. The blank second row is
        // dropped, and the rest is stored as a JSON array of key and value objects.
        HttpResponse<String> res = form("alice", "bb_hook_admin?r=1", "bbPage", "2", "r", "1",
                "bb_bpwl_k0", "master", "bb_bpwl_v0", "docs/.*", "bb_bpwl_k1", "", "bb_bpwl_v1", "");
        assertEquals(302, res.statusCode());
        assertEquals("[{\"key\":\"master\",\"value\":\"docs/.*\"}]", f.settings.get(Config.BRANCH_PATH_WHITELIST_JSON + "_r_1"));
        // When read back, the slash appears JSON-escaped, as docs\/.*.
        assertTrue(get("alice", "bb_hook_admin?r=1&bbPage=2").body().contains("docs\\/.*"));
    }

    @Test
    void repositoryListsAreSortedFilteredAndProbed() throws Exception {
        // Repository 2 gets a pushed commit with a 5000-character file, so it now has recent
        // activity.
        java.io.File clone = f.clone(2, "lib");
        f.commit(clone, "bob", "big.txt", "x".repeat(5000), "Big");
        f.git(clone, "bob", "push", "origin", "master");

        // All four repositories fit on one page, and under o=z lib must come before app.
        String all = get("admin", "cf-sorted-repos/get?o=z").body();
        assertTrue(all.contains("Showing 1-4 of 4 repositories (page 1 of 1)"), all);
        int lib = all.indexOf("PROJ/repos/lib/browse");
        assertTrue(lib > 0 && lib < all.indexOf("PROJ/repos/app/browse"), all);
        // Filtering on scr puts the matched text in bold and drops repositories that do not match.
        String filtered = get("admin", "cf-sorted-repos/get?f=scr").body();
        assertTrue(filtered.contains("<b>scr</b>ipts") && !filtered.contains("PROJ/repos/lib"), filtered);
        String project = get("alice", "cf-sorted-repos/PROJ/get").body();
        assertTrue(project.contains("Repositories of Main Project (PROJ)") && !project.contains("scripts"), project);

        // The PROJ probe reports one commit within 180 for lib with an HTML-escaped committer,
        // marks app as empty, and leaves out OPS repositories.
        Map json = Java2Json.parseToMap(get("admin", "cf-repo-activity/projects/PROJ").body());
        Map probes = (Map) json.get("probes");
        assertEquals(1L, ((Map) probes.get("PROJ/lib")).get("last180"));
        assertEquals("Bob Developer &lt;bob@example.com&gt;", ((Map) probes.get("PROJ/lib")).get("committer"));
        assertEquals(true, ((Map) probes.get("PROJ/app")).get("empty"));
        assertFalse(probes.containsKey("OPS/scripts"));
        assertEquals("{\"status\":\"okay\"}", get("bob", "cf-repo-activity/projects/PROJ/repos/lib/browse").body());
    }

    @Test
    void theAllRepositoriesQueryIsScheduledUntilStopped() throws Exception {
        // The all-repositories job is registered while the server runs and removed when it stops;
        // restarting afterwards leaves a running server for the @AfterEach stop.
        assertTrue(AllReposQuery.SCHEDULED);
        assertTrue(f.host.scheduler.jobs.containsKey(JobId.of("com.bit-booster.bb:hooks:AllReposQueryJob")));
        web.stop();
        assertFalse(f.host.scheduler.jobs.containsKey(JobId.of("com.bit-booster.bb:hooks:AllReposQueryJob")));
        web.start();
    }

    @Test
    void theSecurityRiskItemIsNeverShown() {
        // The security-risk condition answers false even when its context holds a real repository.
        assertFalse(f.host.create(ShowSecurityRiskCondition.class).shouldDisplay(Map.of("repository", f.host.repos.get(1))));
    }
}
