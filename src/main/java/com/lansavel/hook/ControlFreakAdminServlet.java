/*
 * Serves the admin pages for a Bitbucket hook's settings at global, project and repository scope,
 * as Soy-rendered HTML or as JSON. Every GET and POST first goes through parseReq, which finds the
 * project and repository from query parameters, a JSON body or the request path. It also decides
 * from global, project and repository permissions and the configured locks whether the caller may
 * edit, only view, or not enter. doGet builds a context map from stored settings plus license
 * flags, exemption lists, scope flags and links, then renders a template or writes JSON. doPost
 * validates and normalises submitted values, saves them through Config, compares the effective
 * settings before and after, and publishes a ControlFreakSettings event when they differ.
 * Validation errors reach the next HTML GET through session attributes.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.scm.git.command.GitCommandBuilderFactory;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.soy.renderer.SoyTemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.PluginLicense;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * Exported as a service and injected as a named component. Every collaborator arrives through the
 * constructor and is kept in a final field, so the servlet keeps no mutable instance state between
 * requests; per-request state lives in RP objects, the session and plugin settings.
 */
@ExportAsService({ControlFreakAdminServlet.class})
@Named("ControlFreakAdminServlet")
public class ControlFreakAdminServlet extends HttpServlet {
    // Instant after which an unlicensed installation gets cf_paidSoon=true in the page context.
    private static final Date WARNING_DATE;
    // Instant after which an unlicensed installation also gets cf_paidMust=true and a read-only
    // page.
    private static final Date DEADLINE_DATE;
    // Compared with the git version reported by ControlFreakDebug to fill the atLeastGit219 flag.
    private final static String GIT_VERSION_2_19 = "2.19";

    static {
        // Both instants are built in UTC at class load. Each is set to the last millisecond of its
        // day, so a compareTo(...) > 0 test in doGet turns true only once that whole UTC day has
        // passed. The second block reuses the same Calendar and resets every field it depends on,
        // so nothing carries over from the first.
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.set(Calendar.YEAR, 2024);
        cal.set(Calendar.MONTH, Calendar.AUGUST);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        WARNING_DATE = cal.getTime();

        cal.set(Calendar.YEAR, 2025);
        cal.set(Calendar.MONTH, Calendar.MARCH);
        cal.set(Calendar.DAY_OF_MONTH, 20);
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
        DEADLINE_DATE = cal.getTime();
    }

    @ComponentImport private final SoyTemplateRenderer renderer;
    @ComponentImport private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport private final AuthenticationContext authenticationContext;
    @ComponentImport private final PermissionService permissionService;
    @ComponentImport private final ProjectService projectService;
    @ComponentImport private final UserService userService;
    @ComponentImport private final LicenseService licenseService;
    // Queried on every access-granted GET. A missing or invalid license switches on the time-based
    // warning and read-only flags.
    @ComponentImport private final PluginLicenseManager pluginLicenseManager;
    @ComponentImport private final AvatarService avatarService;
    @ComponentImport private final RepositoryService repositoryService;
    @ComponentImport private final SecurityService securityService;
    @ComponentImport private final EventPublisher eventPublisher;
    // Used for the git version check, for the command builders behind the trace page, and handed
    // to the permission audit.
    @ComponentImport private final GitScm gitScm;
    @ComponentImport private final I18nService i18nService;
    @ComponentImport private final ApplicationPropertiesService propertiesService;
    // Only handed on to ProjectConfigList.allPermissionsHtmlTable when a permission audit is
    // drawn.
    @ComponentImport private final ExecutorService atlassianExecutorService;

    // Parameter order differs from field order, so a new dependency needs both a parameter and a
    // matching assignment. The executorService parameter is stored as atlassianExecutorService.
    @Inject
    public ControlFreakAdminServlet(
            SoyTemplateRenderer renderer,
            PluginSettingsFactory pluginSettingsFactory,
            AuthenticationContext authenticationContext,
            PermissionService permissionService,
            ProjectService projectService,
            RepositoryService repositoryService,
            GitScm gitScm,
            I18nService i18nService,
            ApplicationPropertiesService propertiesService,
            UserService userService,
            PluginLicenseManager pluginLicenseManager,
            LicenseService licenseService,
            SecurityService securityService,
            AvatarService avatarService,
            EventPublisher eventPublisher,
            ExecutorService executorService) {
        this.renderer = renderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
        this.projectService = projectService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.eventPublisher = eventPublisher;
        this.gitScm = gitScm;
        this.i18nService = i18nService;
        this.propertiesService = propertiesService;
        this.userService = userService;
        this.licenseService = licenseService;
        this.pluginLicenseManager = pluginLicenseManager;
        this.avatarService = avatarService;
        this.atlassianExecutorService = executorService;
    }

    // Per-request result of parseReq. After parseReq: a global admin, or a project or repo admin
    // of an unlocked scope, gets canAccess=true and readOnly=false. A project or repo admin of a
    // locked scope gets canAccess=true and readOnly=true. Everyone else, including a request with
    // no current user, gets canAccess=false and readOnly=true. When r is set, p is normally r's
    // project.
    static private class RP {
        Repository r;
        Project p;
        boolean canAccess;
        boolean readOnly;
        boolean locked;
        boolean isGlobalAdmin;
        boolean isJson; // is request posted as JSON

        /**
         * Filled from the request body. Ids read from it are cast to Long, so numeric values in
         * the body must parse as Long.
         */
        Map json; // NULL when isJson=false

        @Override
        public String toString() {
            return "RP r=" + r + " p=" + p;
        }
    }

    // Resolves the scope and access flags for one request and reads the JSON body when there is
    // one. The body stream can be read only once, so doPost works from rp.json and never re-reads
    // the request.
    private RP parseReq(HttpServletRequest req) throws IOException {
        ApplicationUser currentUser = authenticationContext.getCurrentUser();
        boolean isSysAdmin = permissionService.hasGlobalPermission(currentUser, Permission.SYS_ADMIN);
        boolean isAdmin = permissionService.hasGlobalPermission(currentUser, Permission.ADMIN);
        Project p = null;
        Repository r = null;

        // A missing Content-Type header becomes "" so the contains test below is safe. Any type
        // mentioning json, such as "application/json; charset=utf-8", or a yes value in the json
        // parameter makes the body count as JSON.
        String contentType = req.getHeader("content-type");
        contentType = contentType != null ? contentType.trim().toLowerCase(Locale.ENGLISH) : "";
        boolean isJson = contentType.contains("json") || Strings.isYes(req.getParameter("json"));
        Map json = null;
        if (isJson) {
            String s = Bytes.streamToString(req.getInputStream());
            json = Java2Json.parseToMap(s);
        }

        // Query parameters win. The JSON body's r and p are consulted only when both query values
        // came out negative. Inside the body r is preferred, so a body carrying both sets only the
        // repository id.
        String repoId = req.getParameter("r");
        String projId = req.getParameter("p");
        int rId = Config.toInt(repoId);
        int pId = Config.toInt(projId);
        if (rId < 0 && pId < 0 && json != null) {
            Long rVal = (Long) json.get("r");
            Long pVal = (Long) json.get("p");
            if (rVal != null) {
                rId = rVal.intValue();
            } else if (pVal != null) {
                pId = pVal.intValue();
            }
        }

        // Lookup order is repository id, then project id, then the path. A positive repository id
        // that matches no repository falls back to a lookup with whatever project id was parsed.
        String pathInfo = req.getPathInfo();
        if (rId > 0) {
            r = repositoryService.getById(rId);
            if (r != null) {
                p = r.getProject();
            } else {
                p = projectService.getById(pId);
            }
        } else if (pId > 0) {
            p = projectService.getById(pId);

        } else if (pathInfo != null) {
            // Walks the path for the token after "mini" (project key) and the token after that
            // (repository slug). For example "/mini/PROJ/my-repo/get" splits into "", "mini",
            // "PROJ", "my-repo", "get", giving key PROJ and slug my-repo. A project path
            // "/mini/PROJ/get" takes "get" as a slug; when no such repository exists, r stays null
            // and p keeps the project found by key.
            String[] pathToks = pathInfo.split("/");
            String prevTok = "";
            String projectTok = null;
            String repoTok = null;
            for (String tok : pathToks) {
                if ("mini".equals(prevTok)) {
                    projectTok = tok;
                } else if (projectTok != null && projectTok.equals(prevTok)) {
                    repoTok = tok;
                    break;
                }
                prevTok = tok;
            }
            if (projectTok != null) {
                p = projectService.getByKey(projectTok);
            }
            if (repoTok != null) {
                r = repositoryService.getBySlug(projectTok, repoTok);
                if (r != null) {
                    p = r.getProject();
                }
            }

        }

        // Ignore project/repo-settings (locking for Personal-Forks etc) for login=Bitbucket-Admin
        boolean canAccessPage = isSysAdmin || isAdmin;
        boolean readOnly = false;
        boolean isLocked = false;
        // Global admins skip this block, so isLocked stays false for them and lock settings never
        // restrict them. Otherwise exactly one of six lock keys is read, chosen by project type
        // and fork status. For example a fork inside a personal project reads
        // HOOK_LOCKED_FOR_PERSONAL_FORKS, and a project page (r null) in a normal project reads
        // HOOK_LOCKED_FOR_PROJECTS.
        if (!canAccessPage && p != null) {
            PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
            boolean isPersonal = p.getType() == ProjectType.PERSONAL;
            if (r != null) {
                boolean isFork = r.isFork();
                if (isPersonal && isFork) {
                    isLocked = Config.getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PERSONAL_FORKS, p, r, settings);
                } else if (isPersonal) {
                    isLocked = Config.getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PERSONALS, p, r, settings);
                } else if (isFork) {
                    isLocked = Config.getEffectiveBoolean(Config.HOOK_LOCKED_FOR_FORKS, p, r, settings);
                } else {
                    isLocked = Config.getEffectiveBoolean(Config.HOOK_LOCKED_FOR_REGULARS, p, r, settings);
                }
            } else {
                if (isPersonal) {
                    isLocked = Config.getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PERSONAL_PROJECTS, p, r, settings);
                } else {
                    isLocked = Config.getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PROJECTS, p, r, settings);
                }
            }


            // Repository admin rights count only on repository pages. On a project page only
            // project admin counts.
            boolean isProjectAdmin = permissionService.hasProjectPermission(currentUser, p, Permission.PROJECT_ADMIN);
            boolean isRepoAdmin = r != null && permissionService.hasRepositoryPermission(currentUser, r, Permission.REPO_ADMIN);
            // When locked, canAccessPage stays false and readOnly only records whether the user is
            // a project or repository admin. The check after RP is built turns that into read-only
            // access.
            if (isLocked) {
                //isLocked & (proj or repo admin)
                readOnly = isProjectAdmin || isRepoAdmin;
            } else {
                canAccessPage = isProjectAdmin || isRepoAdmin;
            }
        }

        // In the !canAccessPage branch readOnly holds the locked-scope admin result computed
        // above. That turns a locked scope's admin into canAccess=true with readOnly=true, and
        // leaves everyone else with no access.
        RP rp = new RP();
        rp.p = p;
        rp.r = r;
        rp.canAccess = canAccessPage;
        rp.locked = isLocked;
        rp.isGlobalAdmin = isAdmin || isSysAdmin;
        if (!canAccessPage) {
            rp.readOnly = true;
            rp.canAccess = readOnly;
        }
        // With no current user, access is refused whatever the earlier checks set.
        if (currentUser == null) {
            rp.readOnly = true;
            rp.canAccess = false;
        }
        rp.isJson = isJson;
        rp.json = json;

        return rp;
    }


    // Renders the settings page for the resolved scope, or returns JSON when the json parameter is
    // a yes value. The bbPage parameter selects special pages: the global lock table, the
    // permission audit, the trace page or page 2. Callers without access get 401, and the message
    // names whether the scope is locked.
    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String bbPage = req.getParameter("bbPage");
        Date now = new Date();

        RP rp = parseReq(req);
        Project p = rp.p;
        Repository r = rp.r;
        boolean canAccessPage = rp.canAccess;

        PluginAccessor pa = ComponentLocator.getComponent(PluginAccessor.class);
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();

        if (canAccessPage) {
            GitCommandBuilderFactory gitFactory = gitScm.getCommandBuilderFactory();
            String gitVersion = ControlFreakDebug.gitVersion(gitScm);
            Map<String, Object> context = new LinkedHashMap<String, Object>();
            context.put("cf_readOnly", rp.readOnly);
            context.put("cf_isLocked", rp.locked);
            // Defaults to false and is switched to true only for unlicensed installations past the
            // deadline.
            context.put("cf_paidMust", false);
            context.put("cf_isGlobalAdmin", rp.isGlobalAdmin);
            PluginLicense license = null;
            PluginLicenseManager plm = pluginLicenseManager;
            // A license counts only when it is present and reports itself valid. Licensed
            // installations never get a cf_paidSoon key at all.
            if (plm.getLicense().isDefined()) {
                license = plm.getLicense().get();
            }
            boolean isLicensed = license != null && license.isValid();
            if (!isLicensed) {
                // Past the deadline, cf_readOnly is overwritten so the page is shown read-only
                // even for users who could otherwise edit.
                context.put("cf_paidSoon", now.compareTo(WARNING_DATE) > 0);
                if (now.compareTo(DEADLINE_DATE) > 0) {
                    context.put("cf_paidMust", true);
                    context.put("cf_readOnly", "true");
                }
            }

            // The numeric ids, or null at global scope, go into the context so the page and the
            // JSON output can refer back to the same scope.
            context.put("r", r != null ? r.getId() : null);
            context.put("p", p != null ? p.getId() : null);
            // Config.getContext adds the stored settings for this scope under their simple keys.
            // The lookups that follow read those keys through Config.simpleKey.
            Config.getContext(context, pluginSettings, p, r);
            String jiraImpersonatorKey = Config.simpleKey(Config.JIRA_IMPERSONATOR);
            String jiraImpersonator = (String) context.get(jiraImpersonatorKey);
            String jiraImpersonatorEmail = null;
            // The impersonator setting is stored as "@" followed by a numeric user id (see
            // doPost). It is shown as that user's email, so "@42" displays user 42's email.
            // Anything else, or the id of a user that no longer exists, displays the placeholder
            // "<email>".
            if (jiraImpersonator != null && jiraImpersonator.startsWith("@")) {
                String jiraId = jiraImpersonator.substring(1).trim();
                Long impersonatorId = Numbers.toLong(jiraId);
                if (impersonatorId != null) {
                    ApplicationUser au = userService.getUserById(impersonatorId.intValue(), true);
                    jiraImpersonatorEmail = au != null ? au.getEmailAddress() : null;
                }
            }
            if (jiraImpersonatorEmail == null) {
                context.put(jiraImpersonatorKey, "<email>");
            } else {
                context.put(jiraImpersonatorKey, jiraImpersonatorEmail);
            }
            // The JSON branch writes the response and returns before the session is read. A JSON
            // GET therefore leaves pending validation errors in place for the next HTML view.
            boolean doJson = Strings.isYes(req.getParameter("json"));
            if (doJson) {
                // Internal keys are dropped from the JSON output.
                context.remove("configVersion");
                context.remove("readOnly");
                context.remove(Config.simpleKey(Config.BRANCH_PATH_WHITELIST_JSON));
                // tagCreatesAllowed=yes with deletes not allowed is reported in JSON as
                // tagDeletesAllowed="creates". Keys for internal use are dropped from the JSON
                // output.
                String prev = (String) context.remove(Config.simpleKey(Config.TAG_CREATES_ALLOWED));
                if (Strings.isYes(prev) && !Strings.isYes((String) context.get(Config.simpleKey(Config.TAG_DELETES_ALLOWED)))) {
                    context.put(Config.simpleKey(Config.TAG_DELETES_ALLOWED), "creates");
                }
                // Override values and their groupings are added only when a project or repository
                // is in scope. Global JSON has neither.
                if (r != null || p != null) {
                    Config.handleOverrides(p, r, pluginSettings, context, true);
                    context.put("_OVERRIDE_GROUPINGS", Config.OVERRIDE_GROUPS_SIMPLE_NAMES);
                }
                res.setContentType("application/json;charset=utf-8");
                String json = Java2Json.format(true, context);
                byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
                OutputStream out = res.getOutputStream();
                out.write(bytes);
                out.flush();
                out.close();
                res.flushBuffer();
                return;
            }

            // u and g hold the stored exemption values that doPost wrote: comma-separated user
            // ids, and a JSON list of group names or "".
            String u = (String) context.get(Config.simpleKey(Config.HOOK_EXEMPTIONS_USERS));
            String g = (String) context.get(Config.simpleKey(Config.HOOK_EXEMPTIONS_GROUPS));
            // These attributes are set by handleInvalidIds during a POST. They are removed as soon
            // as they are read, so each error message shows on exactly one page view.
            HttpSession session = req.getSession();
            String usersError = (String) session.getAttribute("hookExemptUsersError");
            String groupsError = (String) session.getAttribute("hookExemptGroupsError");
            String impersonatorError = (String) session.getAttribute("jiraImpersonatorError");
            session.removeAttribute("hookExemptUsersError");
            session.removeAttribute("hookExemptGroupsError");
            session.removeAttribute("jiraImpersonatorError");
            usersError = usersError != null ? usersError.trim() : "";
            groupsError = groupsError != null ? groupsError.trim() : "";
            impersonatorError = impersonatorError != null ? impersonatorError.trim() : "";

            // u holds comma-separated numeric user ids as written by doPost, for example "3,17".
            // Tokens that are not integers, and ids of users that no longer exist, are skipped, so
            // an empty setting splits to one empty token and yields no names. Names are sorted by
            // the TreeSet.
            String[] users = u.split(",");
            Set<String> usersSet = new TreeSet<>(Strings.CASE_SENSITIVE_SANE);
            for (String uId : users) {
                uId = uId.trim();
                try {
                    int userId = Integer.parseInt(uId);
                    ApplicationUser au = userService.getUserById(userId, true);
                    if (au != null) usersSet.add(au.getName());
                } catch (NumberFormatException ignored) {
                    // ignore ids that aren't numbers
                }
            }
            // Joins names with ", " and then deletes the last two characters, so "alice, bob, "
            // becomes "alice, bob". An empty set leaves an empty buffer and nothing is deleted.
            StringBuilder uBuf = new StringBuilder(256);
            for (String username: usersSet) {
                uBuf.append(CSVUtil.csvify(username)).append(", ");
            }
            if (uBuf.length() > 0) {
                uBuf.delete(uBuf.length() - 2, uBuf.length());
            }

            // Groups are listed in stored order with the same ", " joining and trimming as the
            // user names.
            List<String> groups = Java2Json.parseToList(g);
            StringBuilder gBuf = new StringBuilder(256);
            for (String gId : groups) {
                gBuf.append(CSVUtil.csvify(gId)).append(", ");
            }
            if (gBuf.length() > 0) {
                gBuf.delete(gBuf.length() - 2, gBuf.length());
            }

            // Both lists are passed through JSONUtil.safeForHTML before they go into the template
            // context.
            context.put("hookExemptUsers", JSONUtil.safeForHTML(uBuf.toString().trim()));
            context.put("hookExemptGroups", JSONUtil.safeForHTML(gBuf.toString().trim()));
            context.put("hookExemptUsersError", usersError);
            context.put("hookExemptGroupsError", groupsError);
            context.put("jiraImpersonatorError", impersonatorError);
            // Versions.firstIsLargerOrSame compares the running git version against the 2.19
            // constant.
            context.put("atLeastGit219", Versions.firstIsLargerOrSame(gitVersion, GIT_VERSION_2_19));
            context.put("webItemKey", "bit-booster-hook-settings");
            // Each scope flag says which kinds of repository this page's settings can apply to. A
            // project page (r null) in a normal project sets supportsRegular, supportsRegularFork,
            // supportsRegularProjects and supportsEmpty. A forked repository inside a personal
            // project sets only supportsPersonalFork, plus supportsEmpty when that repository has
            // no content.
            if (r != null || p != null) {
                boolean isPersonal = p.getType() == ProjectType.PERSONAL;
                boolean isNormal = !isPersonal;
                Boolean supportsRegularProjects = isNormal && r == null;
                Boolean supportsPersonalProjects = isPersonal && r == null;
                Boolean supportsRegular = isNormal && (r == null || !r.isFork());
                Boolean supportsPersonal = isPersonal && (r == null || !r.isFork());
                Boolean supportsRegularFork = isNormal && (r == null || r.isFork());
                Boolean supportsPersonalFork = isPersonal && (r == null || r.isFork());
                Boolean supportsEmpty = r == null || repositoryService.isEmpty(r);
                Boolean isRepo = r != null;
                context.put("repository", r);
                context.put("project", p);
                context.put("decorator", r != null ? "bitbucket.repository.settings" : "bitbucket.project.settings");
                context.put("webItemKey", r != null ? "bb-hook-repo-settings" : "bb-hook-proj-settings");
                // Trailing slashes are stripped repeatedly, so a base ending in "/" or "//" still
                // gets exactly one slash before the servlet path appended next.
                String base = propertiesService.getBaseUrl().toASCIIString();
                while (base.endsWith("/")) {
                    base = (base.substring(0, base.length() - 1));
                }
                String globalLink = base + "/plugins/servlet/bb_hook_admin";
                context.put("globalLink", globalLink);
                // The links use the /mini/KEY[/slug]/get form that parseReq's path walk
                // understands. They also carry p or r, so parseReq resolves them through the id
                // branch first.
                String projSettingsLink = globalLink + "/mini/" + p.getKey() + "/get?p=" + p.getId();
                String repoSettingsLink = "";
                if (r != null) {
                    repoSettingsLink = globalLink + "/mini/" + p.getKey() + "/" + r.getSlug() + "/get?r=" + r.getId();
                }
                // Only repository pages point back to the project settings. Project pages get an
                // empty string.
                context.put("inheritProjectLink", r != null ? "<a href='" + projSettingsLink + "'>Project Settings</a> and" : "");
                context.put("currentCFSettingsPage", (r != null ? repoSettingsLink : projSettingsLink));
                context.put("bbType", r != null ? "Repository" : "Project");
                context.put("supportsRegular", supportsRegular);
                context.put("supportsPersonal", supportsPersonal);
                context.put("supportsRegularFork", supportsRegularFork);
                context.put("supportsPersonalFork", supportsPersonalFork);
                context.put("supportsRegularProjects", supportsRegularProjects);
                context.put("supportsPersonalProjects", supportsPersonalProjects);
                context.put("supportsEmpty", supportsEmpty);
                context.put("isRepo", isRepo);

                // Overrides are applied before the bitmap is computed, so enableBitmap reflects
                // the effective values and not only the stored ones.
                Config.handleOverrides(p, r, pluginSettings, context, false);
                //Re-put isRepo now it's been overridden
                context.put("isRepo", isRepo);
                context.put("enableBitmap", calculateEnableBitmap(context));
            }


            // Default template, used for the global settings page when no scope and no special
            // bbPage is given.
            String targetPage = "lansavel.hook.admin";

            URI baseUri = propertiesService.getBaseUrl();
            // The lock table and the permission audit exist only at global scope and only for
            // global admins. At project or repository scope these bbPage values fall through to
            // the normal mini page.
            if (r == null && p == null && ("cfGlobalControl".equals(bbPage) || "cfGlobalPermissions".equals(bbPage))) {
                if (!rp.isGlobalAdmin) {
                    res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Only Bitbucket admins can use this page.");
                    return;
                }

                if ("cfGlobalControl".equals(bbPage)) {
                    // ProjectConfigList builds the lock table as ready-made HTML, which the
                    // template receives under bbHello.
                    String html = ProjectConfigList.allConfigLocksHtmlTable(baseUri, projectService, pluginSettings);
                    targetPage = "lansavel.hook.cf_global_control";
                    context.put("bbHello", html);
                } else if ("cfGlobalPermissions".equals(bbPage)) {
                    // The audit writes its own HTML or CSV response, so doGet returns without
                    // rendering anything else.
                    ApplicationUser currentUser = authenticationContext.getCurrentUser();
                    String user = req.getParameter("u");
                    drawPermissionAudit(user, req, res, currentUser);
                    return;
                } else {
                    res.sendError(HttpServletResponse.SC_NOT_FOUND, "Control Freak - not sure what you are looking for - bbPage=" + Strings.safeForHTML(bbPage));
                    return;
                }
            } else if (r != null && "trace".equals(bbPage)) {
                targetPage = "lansavel.hook.trace";
                String osArch = System.getProperty("os.arch");
                String osName = System.getProperty("os.name");
                String osVersion = System.getProperty("os.version");
                context.put("os", osArch + " " + osName + " " + osVersion);
                context.put("now", (new Date()).toString());
                String freeMem = "" + Runtime.getRuntime().freeMemory();
                String maxMem = "" + Runtime.getRuntime().maxMemory();
                String totalMem = "" + Runtime.getRuntime().totalMemory();
                context.put("javaMemory", "Free=" + freeMem + ", Max=" + maxMem + ", Total=" + totalMem);
                String javaVendor = System.getProperty("java.vendor");
                String javaVersion = System.getProperty("java.version");
                context.put("javaVersion", javaVendor + " " + javaVersion);
                String gitObjectCount = ControlFreakDebug.countGitObjects(gitFactory, r);
                String gitCommitCount = ControlFreakDebug.countCommits(gitFactory, r);
                context.put("gitVersion", gitVersion);
                context.put("gitObjectCount", gitObjectCount);
                context.put("gitCommitCount", gitCommitCount);
                context.put("bitbucketVersion", propertiesService.getBuildVersion());
                context.put("cfVersion", ControlFreakHook.VERSION);
            } else if (r != null && "2".equals(req.getParameter("bbPage"))) {
                targetPage = "lansavel.hook.mini_page2";
            } else if (r != null || p != null) {
                targetPage = "lansavel.hook.mini";
            }

            res.setContentType("text/html;charset=utf-8");
            // Every HTML page renders from the same Soy module key. Only targetPage changes.
            renderer.render(res.getWriter(), "com.bit-booster.bb.hooks:bb-hook-soy", targetPage, context);
        } else {
            // rp.locked is set only for callers who are not global admins on a project or
            // repository page. Global pages and unlocked scopes get the read-only message instead.
            if (rp.locked) {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Control-Freak configuration LOCKED. Only Bitbucket Global ADMINS can access this page.");
            } else {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Control-Freak configuration is read-only. Only Bitbucket Admins can access this page.");
            }
        }
    }

    // Appends one letter per enable flag whose value is exactly the string "yes", always in the
    // order R, F, P, f, E. For example, regulars and empties enabled give "RE", and nothing
    // enabled gives "". A flag stored as a Boolean or in another case does not count.
    private static String calculateEnableBitmap(Map<String, Object> context) {
        StringBuilder buf = new StringBuilder();
        if ("yes".equals(context.get(Config.simpleKey(Config.HOOK_ENABLED_FOR_REGULARS)))) {
            buf.append('R');
        }
        if ("yes".equals(context.get(Config.simpleKey(Config.HOOK_ENABLED_FOR_FORKS)))) {
            buf.append('F');
        }
        if ("yes".equals(context.get(Config.simpleKey(Config.HOOK_ENABLED_FOR_PERSONALS)))) {
            buf.append('P');
        }
        if ("yes".equals(context.get(Config.simpleKey(Config.HOOK_ENABLED_FOR_PERSONAL_FORKS)))) {
            buf.append('f');
        }
        if ("yes".equals(context.get(Config.simpleKey(Config.HOOK_ENABLED_FOR_EMPTIES)))) {
            buf.append('E');
        }
        return buf.toString();
    }

    // Saves settings from either a form post or a JSON body, after the same access check as doGet.
    // It also handles the global lock-table and permission-audit pages. Form posts end in a
    // redirect back to the page; JSON posts get a JSON status or a 400 error body.
    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res)
            throws IOException {
        String bbPage = req.getParameter("bbPage");
        RP rp = parseReq(req);
        // This rejects the read-only admins of locked scopes, so only global admins and admins of
        // unlocked scopes get past it. As a result, the save check below always holds.
        if (!rp.canAccess || rp.readOnly) {
            res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Only Bitbucket admins can POST (a.k.a. save changes) to this page.");
            return;
        }
        ApplicationUser currentUser = authenticationContext.getCurrentUser();
        Project p = rp.p;
        Repository r = rp.r;
        boolean canAccessPage = rp.canAccess;
        boolean readOnly = rp.readOnly;

        HttpSession session = req.getSession();
        // Collects submitted values as name to String[] from either source, so the save code below
        // handles form and JSON input the same way.
        Map<String, String[]> m = new TreeMap<>();

        PluginSettings settings = pluginSettingsFactory.createGlobalSettings();
        if ("cfGlobalControl".equals(bbPage) || ("cfGlobalPermissions".equals(bbPage))) {
            if (!rp.isGlobalAdmin) {
                res.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Only Bitbucket admins can use this page.");
                return;
            }
            if ("cfGlobalPermissions".equals(bbPage)) {
                String user = req.getParameter("u");
                drawPermissionAudit(user, req, res, currentUser);
                return;

            } else {
                // Lock-table rows arrive as p_<projectId>=<action>. Missing values and "noop" are
                // skipped, and so are ids that do not parse as numbers. For example p_143=unset
                // adjusts project 143 with "unset", and the event records that action as
                // "unset-overrides".
                Map<Project, String> projectsToAdjust = new HashMap<>();
                //looks like p_143=unset p_144=on
                Enumeration<String> en = req.getParameterNames();
                while (en.hasMoreElements()) {
                    String param = en.nextElement();
                    if (param != null) {
                        if (param.startsWith("p_")) {
                            String adjust = req.getParameter(param);
                            if (adjust != null && !"noop".equals(adjust)) {
                                String projId = param.substring(2).trim();
                                Long projectIdAsLong = Numbers.toLong(projId);
                                if (projectIdAsLong != null) {
                                    Integer projectId = projectIdAsLong.intValue();
                                    Project proj = projectService.getById(projectId);
                                    projectsToAdjust.put(proj, adjust);
                                }
                            }
                        }
                    }
                }
                for (Map.Entry<Project, String> entry : projectsToAdjust.entrySet()) {
                    Project proj = entry.getKey();
                    String adjust = entry.getValue();
                    // An event is published only when applyAdjustment reports a change. The event
                    // carries a null repository and the project being adjusted.
                    boolean didAdjustment = ProjectConfigList.applyAdjustment(proj, settings, adjust);
                    if (didAdjustment) {
                        //emit changeEvent
                        Map<String, String> json = new LinkedHashMap<>();
                        json.put("using", "configuration-locks-all-projects");
                        if ("unset".equals(adjust)) {
                            adjust = "unset-overrides";
                        }
                        json.put("action", adjust);
                        String diff = Java2Json.format(json);
                        ControlFreakSettings event = new ControlFreakSettings(null, proj, currentUser, diff);
                        eventPublisher.publish(event);
                    }
                }

                // Redirects back to the lock table after the POST, so a browser refresh does not
                // resubmit the adjustments.
                res.sendRedirect(req.getRequestURL().toString() + "?bbPage=cfGlobalControl");
                return;
            }
        }

        if (rp.isJson) {
            // Property keys are checked for before the exemption fields are taken out below.
            Set<String> missingKeys = Config.extractMissingKeys(rp.json);
            // The exemption fields are removed so that arrayifyMap does not copy them under their
            // raw names. They are converted separately below.
            String exemptUsersString = (String) rp.json.remove("hookExemptionsUsers");
            String exemptGroupsString = (String) rp.json.remove("hookExemptionsGroups");

            m.putAll(Config.arrayifyMap(rp.json));
            if (exemptUsersString != null) {
                // A value starting with "[" is a JSON list of user names or emails. Emails are
                // trimmed, lowercased and looked up by email, unknown entries are dropped, and the
                // result becomes a JSON list of ids, e.g. ["alice","bob@host"] becomes "[3,17]".
                // Any other value is taken as comma-separated ids and wrapped, e.g. "3,17" becomes
                // "[3,17]".
                if (exemptUsersString.startsWith("[")) {
                    List<String> users = Java2Json.parseToList(exemptUsersString);
                    Set<String> userSet = new TreeSet<>(users);
                    Set<Integer> userIdSet = new TreeSet<>();

                    for (String user : userSet) {
                        ApplicationUser au;
                        if (user.contains("@")) {
                            user = user.trim().toLowerCase(Locale.ROOT);
                            au = userService.findUserByEmail(user);
                        } else {
                            au = userService.getUserByName(user, true);
                        }
                        if (au != null) {
                            userIdSet.add(au.getId());
                        }
                    }
                    exemptUsersString = Java2Json.format(userIdSet);
                } else {
                    exemptUsersString = "["+exemptUsersString+"]";
                }
            }

            // The ids are turned back into user names so that m carries names exactly as the HTML
            // form does. The shared validation below then converts names to ids again and reports
            // any that fail.
            List<Long> users = Java2Json.parseToList(exemptUsersString);
            List<String> groups = Java2Json.parseToList(exemptGroupsString);
            Set<Long> userSet = new TreeSet<>();
            Set<String> groupSet = new TreeSet<>();
            Set<String> userNames = new TreeSet<>();
            if (users != null) {
                userSet.addAll(users);
            }
            if (groups != null) {
                groupSet.addAll(groups);
            }
            for (Long userId : userSet) {
                ApplicationUser au = userService.getUserById(userId.intValue(), true);
                if (au != null) {
                    userNames.add(au.getName());
                }
            }

            if (!userNames.isEmpty()) {
                m.put("hookExemptUsers", new String[]{CSVUtil.csvify(userNames)});
            }
            if (!groupSet.isEmpty()) {
                m.put("hookExemptGroups", new String[]{CSVUtil.csvify(groupSet)});
            }
            // At global scope a JSON POST may not mention override keys and must carry every
            // property key. Either failure returns 400 with a JSON body naming the offending keys,
            // and nothing is saved.
            if (r == null && p == null) {
                Set<String> overrideKeys = Config.extractOverrideKeys(rp.json);
                if (!overrideKeys.isEmpty()) {
                    Map<String, Object> err = new TreeMap<>();
                    err.put("error", "POSTs against the *global* Control-Freak settings are not allowed to reference overrides.");
                    err.put("suggestion", "Did you forget to set 'r' (repository) or 'p' (project) values?");
                    err.put("referencedOverrides", overrideKeys);
                    String errJson = Java2Json.format(true, err);
                    byte[] errBytes = errJson.getBytes(StandardCharsets.UTF_8);
                    res.setContentType("application/json;charset=utf-8");
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    OutputStream out = res.getOutputStream();
                    out.write(errBytes);
                    out.flush();
                    res.flushBuffer();
                    return;
                }
                if (!missingKeys.isEmpty()) {
                    Map<String, Object> err = new TreeMap<>();
                    err.put("error", "POSTs against the global Control-Freak settings must set values for ALL available property keys.");
                    err.put("suggestion", "This can happen when a newer version of Control-Freak adds a new property.");
                    err.put("missingProperties", missingKeys);
                    String errJson = Java2Json.format(true, err);
                    byte[] errBytes = errJson.getBytes(StandardCharsets.UTF_8);
                    res.setContentType("application/json;charset=utf-8");
                    res.setStatus(HttpServletResponse.SC_BAD_REQUEST);
                    OutputStream out = res.getOutputStream();
                    out.write(errBytes);
                    out.flush();
                    res.flushBuffer();
                    return;
                }
            }
        } else {
            // Form posts are copied as submitted. Exemption users are names and groups are
            // comma-separated values, as doGet displays them.
            m.putAll(req.getParameterMap());
        }


        // The redirect keeps the submitted bbPage, or uses bbPost=1 when there is none, then
        // appends the scope. For example page 2 with project 2 and repository 5 gives
        // "?bbPage=2&p=2&r=5".
        String page = Config.firstElement(m.get("bbPage"));
        page = page != null ? "?bbPage=" + page.trim() : "?bbPost=1";
        String rId = r != null ? "&r=" + r.getId() : "";
        String pId = p != null ? "&p=" + p.getId() : "";
        // The effective settings before the save, with overrides applied, are kept as an
        // unmodifiable snapshot for the change diff.
        if (!readOnly && canAccessPage) {
            Map<String, Object> tempMap = Config.getContext(settings, p, r);
            Config.handleOverrides(p, r, settings, tempMap, false);
            Map<String, Object> before = Collections.unmodifiableMap(tempMap);

            // sanitize 'long', as form may submit empty string for a 'long'
            sanitizeNumber(m, Config.COMMIT_POLICY_MAX_SIZE);
            sanitizeNumber(m, Config.COMMIT_POLICY_PATTERN_SIZE);
            // configVersion is forced to "1" on every save. diff skips that key, so it never
            // appears in a change event.
            m.put(Config.simpleKey(Config.CONFIG_VERSION), new String[]{"1"});

            String[] ug = m.get("bb-user-group");
            String[] u = new String[]{""};
            String[] g = new String[]{""};
            boolean hasUserGroup = ug != null && ug.length > 0 && ug[0] != null;
            int x = hasUserGroup ? ug[0].indexOf(",[") : -1;
            if (ug != null && x >= 0) {
                u[0] = ug[0].substring(0, x);
                g[0] = ug[0].substring(x + 1);
                while (u[0].startsWith(",")) {
                    u[0] = u[0].substring(1);
                }
            }
            String[] hookExemptUsers = m.get("hookExemptUsers");
            String[] hookExemptGroups = m.get("hookExemptGroups");
            String[] jiraImpersonator = m.get("jiraImpersonator");
            // Submitted names that resolve are kept as user ids or group names. Those that do not
            // resolve are collected for the error messages.
            Set<Integer> validUsers = new TreeSet<Integer>();
            Set<String> invalidUsers = new TreeSet<String>(Strings.CASE_SENSITIVE_SANE);
            Set<String> validGroups = new TreeSet<String>(Strings.CASE_SENSITIVE_SANE);
            Set<String> invalidGroups = new TreeSet<String>(Strings.CASE_SENSITIVE_SANE);
            Set<String> invalidImpersonator = new TreeSet<String>(Strings.CASE_SENSITIVE_SANE);
            // Each CSV token is looked up by user name. A name that resolves to no user goes into
            // invalidUsers.
            CSVUtil csv = new CSVUtil(hookExemptUsers);
            for (String uId : csv) {
                ApplicationUser au = userService.getUserByName(uId, true);
                if (au != null) {
                    validUsers.add(au.getId());
                } else {
                    invalidUsers.add(uId);
                }
            }
            // Each group name is checked with existsGroup. An unknown group goes into
            // invalidGroups.
            csv = new CSVUtil(hookExemptGroups);
            for (String gId : csv) {
                boolean exists = userService.existsGroup(gId);
                if (exists) {
                    validGroups.add(gId);
                } else {
                    invalidGroups.add(gId);
                }
            }
            // '@' prefix for jira impersonator when they give us an email address (which we need to convert to bitbucket-id,)
            if (jiraImpersonator != null && jiraImpersonator[0].contains("@")) {
                ApplicationUser jiraImpersonation = userService.findUserByEmail(jiraImpersonator[0]);
                if (jiraImpersonation == null) {
                    invalidImpersonator.add(jiraImpersonator[0]);
                } else {
                    jiraImpersonator[0] = "@" + Integer.toString(jiraImpersonation.getId());
                }
            }

            //handle invalid before updating validSet
            handleInvalidIds("username", invalidUsers, "hookExemptUsersError", session);
            // Each non-empty invalid set leaves an HTML error in the session for the next page
            // view. Empty sets leave the attribute untouched.
            handleInvalidIds("group", invalidGroups, "hookExemptGroupsError", session);
            handleInvalidIds("impersonation", invalidImpersonator, "jiraImpersonatorError", session);

            // Turns the id set into the stored comma list, e.g. {3, 17} prints as "[3, 17]", loses
            // its brackets and spaces, and becomes "3,17". An empty set becomes "", which doGet
            // splits into one empty token and no names.
            u[0] = validUsers.toString();
            u[0] = u[0].substring(1, u[0].length() - 1);
            u[0] = u[0].replace(" ", "");
            // Groups are stored as a JSON list, or as "" when none are valid.
            g[0] = validGroups.isEmpty() ? "" : Java2Json.format(validGroups);
            m.put(Config.simpleKey(Config.HOOK_EXEMPTIONS_USERS), u);
            m.put(Config.simpleKey(Config.HOOK_EXEMPTIONS_GROUPS), g);
            m.put(Config.simpleKey(Config.JIRA_IMPERSONATOR), jiraImpersonator);

            // The page-2 save reads up to 100 pairs bb_bpwl_k0/bb_bpwl_v0 through
            // bb_bpwl_k99/bb_bpwl_v99. A pair missing either half is skipped. Only the whitelist
            // repository setting is written on this path, and no change event is published.
            if (r != null && "2".equals(Config.firstElement(m.get("bbPage")))) {
                ArrayList<String> keys = new ArrayList<String>();
                ArrayList<String> vals = new ArrayList<String>();
                for (int i = 0; i < 100; i++) {
                    String k = Config.firstElement(m.get("bb_bpwl_k" + i));
                    String v = Config.firstElement(m.get("bb_bpwl_v" + i));
                    if (k != null && v != null) {
                        keys.add(k);
                        vals.add(v);
                    }
                }
                String json = JSONUtil.toValidKeyValueJSONArray(keys, vals);
                Config.putRepoSetting(Config.BRANCH_PATH_WHITELIST_JSON, json, r, settings);
            } else {
                // All other saves write the whole map, then re-read the effective settings with
                // overrides applied. An event is published only when the diff against the snapshot
                // is non-empty.
                Config.putSettings(m, p, r, settings);
                Map<String, Object> after = Config.getContext(settings, p, r);
                Config.handleOverrides(p, r, settings, after, false);
                Diff diff = diff(before, after);
                if (!diff.isEmpty()) {
                    ControlFreakSettings event = new ControlFreakSettings(r, p, currentUser, diff.toJson());
                    eventPublisher.publish(event);
                }
            }
        }
        // JSON callers get a success body. Form callers are redirected, so a reload does not post
        // again.
        if (rp.isJson) {
            Map<String, Object> status = new TreeMap<>();
            status.put("status", "SUCCESS - POST accepted and applied by Control-Freak config-handler");
            String statusJson = Java2Json.format(true, status);
            byte[] statusBytes = statusJson.getBytes(StandardCharsets.UTF_8);
            res.setContentType("application/json;charset=utf-8");
            OutputStream out = res.getOutputStream();
            out.write(statusBytes);
            out.flush();
            res.flushBuffer();
        } else {
            res.sendRedirect(req.getRequestURL().toString() + page + pId + rId);
        }
    }

    // Draws the permission audit for one user. user defaults to the current user's name; a numeric
    // value that matches a user id is replaced by that user's name. The page parameter selects a
    // page and defaults to 0. With cfFormat=csv the audit is streamed as a CSV attachment;
    // otherwise it renders as HTML.
    private void drawPermissionAudit(String user, HttpServletRequest req, HttpServletResponse res, ApplicationUser currentUser) throws IOException {
        URI baseUri = propertiesService.getBaseUrl();
        if (user == null) user = currentUser.getName();
        Long l = Numbers.toLong(req.getParameter("page"));
        Integer currentPage = l != null ? l.intValue() : 0;
        String format = req.getParameter("cfFormat");
        CSVPrinter csvPrinter = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(8192);
        // CSV output is buffered in memory through a UTF-8 writer so its exact length is known
        // before the response is written.
        OutputStreamWriter osw = new OutputStreamWriter(out, StandardCharsets.UTF_8);

        Long uLong = Numbers.toLong(user);
        if (uLong != null) {
            ApplicationUser au = userService.getUserById(uLong.intValue(), true);
            if (au != null) user = au.getName();
        }

        if ("csv".equalsIgnoreCase(format)) {
            csvPrinter = CSVFormat.EXCEL.withHeader(
                    "PROJECT_KEY", "REPO", "DESCRIPTION",
                    "IS_FORK", "IS_PUBLIC", "PERMISSION", "USER=" + user).print(osw);
        }
        // The same call builds the HTML table in every case. It also receives the CSV printer,
        // which is null unless CSV was asked for.
        String html = ProjectConfigList.allPermissionsHtmlTable(
                currentUser,
                userService,
                permissionService,
                projectService,
                licenseService,
                repositoryService,
                securityService,
                gitScm,
                pluginSettingsFactory,
                i18nService,
                atlassianExecutorService,
                baseUri,
                user,
                csvPrinter,
                currentPage);
        if ("csv".equalsIgnoreCase(format)) {
            // The printer and writer are closed before toByteArray, so buffered CSV text has
            // reached the byte stream.
            Util.close(csvPrinter, osw, out);
            byte[] csv = out.toByteArray();
            res.setContentType("text/csv");
            // The file name starts with the current day in yyyy.MM.dd form, in the server's
            // default time zone, followed by the user name, e.g.
            // <day>_alice_bitbucket-permissions-audit.csv.
            SimpleDateFormat YYYYMMdd = new SimpleDateFormat("yyyy.MM.dd");
            String ymd = YYYYMMdd.format(new Date());
            String f = ymd + "_" + user + "_bitbucket-permissions-audit.csv";
            res.addHeader("Content-Disposition", "attachment;filename=" + f);
            res.setContentLength(csv.length);
            OutputStream servletOut = res.getOutputStream();
            servletOut.write(csv);
            servletOut.close();
            res.flushBuffer();
        } else {
            String targetPage = "lansavel.hook.cf_global_permissions";
            Map<String, Object> context = new LinkedHashMap<String, Object>();
            context.put("webItemKey", "bit-booster-user-audit-settings");
            context.put("bbHello", html);
            context.put("cfUserName", user);
            res.setContentType("text/html;charset=utf-8");
            renderer.render(res.getWriter(), "com.bit-booster.bb.hooks:bb-hook-soy", targetPage, context);
        }
    }

    // Compares two effective-settings maps over the union of their keys. An o_xxx override key is
    // dropped when plain xxx is also present, e.g. keys {a, o_a, o_b} are compared as {a, o_b}.
    // Shared keys count as changed only after null becomes "", trimming and CRLF-to-LF, so "x\r\n"
    // equals "x" and Boolean true equals "yes".
    private Diff diff(Map<String, Object> m1, Map<String, Object> m2) {
        Diff diff = new Diff();

        TreeSet<String> keys = new TreeSet<String>();
        keys.addAll(m1.keySet());
        keys.addAll(m2.keySet());

        // remove o_xxx override key if xxx exists in set
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            String key = it.next();
            String oKey = null;
            if (key.startsWith("o_")) {
                oKey = key.substring(2);
                if (keys.contains(oKey)) {
                    it.remove();
                }
            }
        }
        //'configVersion' is not real/for diff
        for (String key : keys) {
            if ("configVersion".equals(key)) {
                continue;
            }
            if (m1.containsKey(key) && m2.containsKey(key)) {
                String v1 = toString(m1.get(key));
                String v2 = toString(m2.get(key));
                v1 = v1 != null ? v1.trim() : "";
                v1 = v1.replace("\r\n", "\n");
                v2 = v2 != null ? v2.trim() : "";
                v2 = v2.replace("\r\n", "\n");
                if (!v1.equals(v2)) {
                    // A changed entry records the new value. Removed entries record the old value
                    // and added entries the new one, both unnormalised.
                    diff.changed.put(renameOverrideKey(key), v2);
                }
            } else if (m1.containsKey(key)) {
                String v1 = toString(m1.get(key));
                diff.removed.put(renameOverrideKey(key), v1);
            } else if (m2.containsKey(key)) {
                String v2 = toString(m2.get(key));
                diff.added.put(renameOverrideKey(key), v2);
            }
        }
        return diff;
    }

    // Renders values the way settings are stored: Booleans as "yes" or "no", strings as they are,
    // anything else through toString. null stays null.
    private static String toString(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof String) {
            return (String) o;
        }
        if (o instanceof Boolean) {
            Boolean b = (Boolean) o;
            return b ? "yes" : "no";
        }
        return o.toString();
    }

    // Keeps the rest of the key after its "o", so "o_b" becomes "override_b". Other keys pass
    // through unchanged.
    private static String renameOverrideKey(String key) {
        if (key != null && key.startsWith("o_")) {
            return "override" + key.substring(1);
        }
        return key;
    }

    // Three key-sorted maps of changes. toJson includes only non-empty maps, always in the order
    // changed, added, removed.
    private static class Diff {
        private final Map<String, String> added = new TreeMap<String, String>();
        private final Map<String, String> removed = new TreeMap<String, String>();
        private final Map<String, String> changed = new TreeMap<String, String>();

        public String toJson() {
            Map<String, Map<String, String>> root = new LinkedHashMap<String, Map<String, String>>();
            if (!changed.isEmpty()) {
                root.put("changed", changed);
            }
            if (!added.isEmpty()) {
                root.put("added", added);
            }
            if (!removed.isEmpty()) {
                root.put("removed", removed);
            }
            return Java2Json.format(root);
        }

        public boolean isEmpty() {
            return added.isEmpty() && removed.isEmpty() && changed.isEmpty();
        }
    }

    // A value that parses to a non-negative long is rewritten trimmed and normalised, e.g. " 42 "
    // becomes "42". A missing or empty entry, text that does not parse, or a negative number
    // removes the key, so no value for it goes into the save.
    private static void sanitizeNumber(Map<String, String[]> m, String key) {
        final String simpleKey = Config.simpleKey(key);
        String[] sizeLimit = m.get(simpleKey);
        if (sizeLimit != null && sizeLimit.length != 0 && sizeLimit[0] != null) {
            String limit = sizeLimit[0].trim();
            Long l = Strings.parseLong(limit, -1L);
            if (l >= 0) {
                sizeLimit[0] = Long.toString(l.longValue());
            } else {
                m.remove(simpleKey);
            }
        } else {
            m.remove(simpleKey);
        }
    }

    // Builds one HTML error line for the given kind of id and stores it in the session for doGet
    // to show once. Angle brackets in each value are escaped before CSVUtil.csvify. The label
    // becomes plural when more than one id is invalid, e.g. "Invalid usernames:".
    private void handleInvalidIds(String idType, Set<String> invalidSet, String sessionKey, HttpSession session) {
        if (invalidSet != null && !invalidSet.isEmpty()) {
            StringBuilder buf = new StringBuilder();
            buf.append("<br/><span class='err'><b>Invalid ").append(idType);
            if (invalidSet.size() > 1) {
                buf.append('s');
            }
            buf.append(":</b> <i>");
            for (String s : invalidSet) {
                s = s.replace("<", "&lt;");
                s = s.replace(">", "&gt;");
                s = CSVUtil.csvify(s);
                buf.append(s).append(", ");
            }
            // The trailing ", " after the last value is deleted. The set is known to be non-empty
            // here, so the buffer always ends with that separator.
            buf.delete(buf.length() - 2, buf.length());
            buf.append("</i></span>");
            session.setAttribute(sessionKey, buf.toString());
        }
    }

}
