// Stand-in host: the application link to Jira, answering the REST calls the app makes from the Jira issues of the data file.
package standin;

import com.atlassian.applinks.api.ApplicationId;
import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public class Jira implements ApplicationLinkService, ApplicationLink {

    private static final Pattern JQL = Pattern.compile("KEY IN\\(([^)]*)\\)(?:AND\\((.*)\\))?", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TERM = Pattern.compile("\\s*(\\w+)\\s*(=|(?i:in))\\s*(\\([^)]*\\)|\"[^\"]*\"|[^\\s()]+)\\s*");

    private final JSONObject jira;

    /** Each project's links to Jira projects. */
    public final EntityLinkService entityLinks = new EntityLinkService() {
        public Iterable<EntityLink> getEntityLinks(Object entity) {
            List<EntityLink> links = new ArrayList<>();
            for (Object key : jira.optJSONObject("projectLinks", new JSONObject()).optJSONArray(((Project) entity).getKey(), new JSONArray())) {
                links.add(() -> (String) key);
            }
            return links;
        }
    };

    Jira(Host host) {
        jira = host.data.optJSONObject("jira", new JSONObject());
    }

    /** The one Jira link, when the data file has Jira. */
    public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) {
        return jira.has("url") ? List.of(this) : List.of();
    }

    public ApplicationId getId() {
        return new ApplicationId(jira.getString("id"));
    }

    public URI getDisplayUrl() {
        return URI.create(jira.getString("url"));
    }

    /** Requests run as the signed-in user, who needs Jira credentials (a Jira e-mail in the data file). */
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return (method, url) -> {
            Host.User user = Host.CURRENT.get();
            JSONObject users = jira.optJSONObject("users", new JSONObject());
            if (user == null || !users.has(user.getName())) {
                throw new CredentialsRequiredException("No Jira credentials for " + user);
            }
            return new Call(method, url, user.getName(), users.getString(user.getName()));
        };
    }

    private class Call implements ApplicationLinkRequest {
        final Request.MethodType method;
        final String url, user, email;
        String entity = "";

        Call(Request.MethodType method, String url, String user, String email) {
            this.method = method;
            this.url = url;
            this.user = user;
            this.email = email;
        }

        /**
         * Timeouts and headers are accepted and dropped here, whereas a real application-link
         * request applies them to the HTTP call.
         */
        public Request setConnectionTimeout(int millis) { return this; }
        public Request setSoTimeout(int millis) { return this; }
        public Request setHeader(String name, String value) { return this; }
        public Request setEntity(String body) { entity = body; return this; }

        public String execute() throws ResponseException {
            if (method == Request.MethodType.GET && url.equals("/rest/auth/latest/session")) {
                return new JSONObject().put("name", user).put("self", "/rest/api/2/user?username=" + user).toString();
            }
            if (method == Request.MethodType.GET && url.equals("/rest/api/2/user?username=" + user)) {
                return new JSONObject().put("name", user).put("emailAddress", email).toString();
            }
            // Only these three resources answer here, and anything else gets a 404, though real
            // Jira serves many more.
            if (method == Request.MethodType.POST && url.equals("/rest/api/2/search")) {
                return search(new JSONObject(entity).getString("jql"));
            }
            throw error(404, "No such resource: " + method + " " + url);
        }
    }

    private static ResponseStatusException error(int status, String message) {
        final String body = new JSONObject().put("errorMessages", new JSONArray().put(message)).toString();
        return new ResponseStatusException(message, new Response() {
            public int getStatusCode() { return status; }
            public String getResponseBodyAsString() { return body; }
        });
    }

    /**
     * KEY IN(...) with an optional AND(...) of field = value and field in (...) terms, joined by
     * AND, on status and project.
     */
    private String search(String jql) throws ResponseStatusException {
        Matcher m = JQL.matcher(jql.trim());
        if (!m.matches()) {
            throw error(400, "Cannot evaluate the JQL: " + jql);
        }
        Set<String> keys = values(m.group(1));
        List<String[]> terms = new ArrayList<>();
        if (m.group(2) != null) {
            for (String term : m.group(2).split("(?i)\\s+AND\\s+")) {
                Matcher t = TERM.matcher(term);
                String field = t.matches() ? t.group(1).toLowerCase(Locale.ENGLISH) : "";
                if (!field.equals("status") && !field.equals("project")) {
                    throw error(400, "Cannot evaluate the JQL clause: " + term);
                }
                terms.add(new String[] {field, t.group(3)});
            }
        }
        JSONArray found = new JSONArray();
        for (Object o : jira.optJSONArray("issues", new JSONArray())) {
            JSONObject issue = (JSONObject) o;
            String key = issue.getString("key");
            Set<String> aliases = new TreeSet<>(values(issue.optJSONArray("movedFrom", new JSONArray()).join(",")));
            aliases.add(key);
            boolean match = aliases.stream().anyMatch(a -> keys.contains(a.toUpperCase(Locale.ENGLISH)));
            for (String[] term : terms) {
                String actual = term[0].equals("status") ? issue.getString("status") : key.substring(0, key.indexOf('-'));
                match = match && values(term[1]).contains(actual.toUpperCase(Locale.ENGLISH));
            }
            if (match) {
                found.put(result(issue));
            }
        }
        return new JSONObject().put("total", found.length()).put("issues", found).toString();
    }

    /** Upper-cased values of "a, b", "(a, b)" or "\"a b\"". */
    private static Set<String> values(String list) {
        Set<String> set = new TreeSet<>();
        for (String v : list.replaceAll("^\\s*\\(|\\)\\s*$", "").split(",")) {
            v = v.trim().replaceAll("^\"|\"$", "").trim();
            if (!v.isEmpty()) {
                set.add(v.toUpperCase(Locale.ENGLISH));
            }
        }
        return set;
    }

    private static JSONObject result(JSONObject issue) {
        JSONObject fields = new JSONObject().put("status", new JSONObject().put("name", issue.getString("status")));
        fields.put("assignee", issue.has("assignee") ? new JSONObject().put("emailAddress", issue.getString("assignee")) : JSONObject.NULL);
        JSONArray histories = new JSONArray();
        for (Object old : issue.optJSONArray("movedFrom", new JSONArray())) {
            histories.put(new JSONObject().put("items", new JSONArray().put(new JSONObject()
                    .put("field", "Key").put("fromString", old).put("toString", issue.getString("key")))));
        }
        return new JSONObject().put("key", issue.getString("key")).put("fields", fields)
                .put("changelog", new JSONObject().put("histories", histories));
    }
}
