/*
 * Produces admin HTML table rows, and optionally CSV records, for two screens: a per-user audit of
 * project and repository permissions across all repositories, and a table of configuration-lock
 * status per project with lock and unlock controls. allPermissionsHtmlTable runs
 * AllReposQuery.query, reads its NORMAL_REPOS and PERSONAL_REPOS maps, and groups repositories
 * under projects in sorted sets. It then calls allPermissionsPrivate once for normal projects and
 * once for personal ones, sharing one int[] counter so the 1000-row paging window runs across both
 * sections. showCurrentRepo and showCurrentProj decide per row whether output lands in the page or
 * in a throwaway buffer. applyAdjustment writes one project's lock choice into plugin settings,
 * and processSort normalizes a sort string.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;

import org.apache.commons.csv.CSVPrinter;

/**
 * Holds no instance state; every member is static, and each method gets the services and settings
 * it uses as arguments.
 */
public class ProjectConfigList {
    
    /**
     * Applies "lock", "unlock" or "unset" to one project's three lock flags (projects, regular
     * repositories, forks) and returns false when the request would change nothing. Lock or unlock
     * writes "yes" or "no" under each project-scoped key, while unset removes the project override
     * through Config.cancelOverride.
     */
    public static boolean applyAdjustment(Project p, PluginSettings settings, String adjust) {
        // Each key is the flag name plus Config.P_KEY plus the numeric project id, so each project
        // has its own three entries.
        String projLockedKey = 
            Config.HOOK_LOCKED_FOR_PROJECTS + Config.P_KEY + p.getId();
        String repoLockedKey =
            Config.HOOK_LOCKED_FOR_REGULARS + Config.P_KEY + p.getId();
        String forkLockedKey =
            Config.HOOK_LOCKED_FOR_FORKS + Config.P_KEY + p.getId();
        
        // Stays null when there is no override or when the three effective flags disagree, so only
        // a uniform override counts as already locked or already unlocked.
        Boolean isLocked = null;
        boolean hasOverride = Config.hasOverride(Config.O_LOCKED, p, settings);
        if (hasOverride) {
            boolean projectsLocked = Config.
                    getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PROJECTS, p, null, settings);
            boolean reposLocked = Config.
                    getEffectiveBoolean(Config.HOOK_LOCKED_FOR_REGULARS, p, null, settings);
            boolean forksLocked = Config.
                    getEffectiveBoolean(Config.HOOK_LOCKED_FOR_FORKS, p, null, settings);
            // Example: projects and repositories locked but forks unlocked leaves isLocked null,
            // so both lock and unlock go ahead and make the three flags uniform.
            if (projectsLocked && reposLocked && forksLocked) {
                isLocked = Boolean.TRUE;
            } else if (!projectsLocked && !reposLocked && !forksLocked) {
                isLocked = Boolean.FALSE;
            }
        }
        
        // These early exits report no change; with no override isLocked is null, so lock and
        // unlock always write, even when the inherited values already match.
        if ("lock".equals(adjust) && isLocked != null && isLocked) return false;
        if ("unlock".equals(adjust) && isLocked != null && !isLocked) return false;
        // Unset only needs an existing override; the override's lock state does not matter here.
        if ("unset".equals(adjust) && !hasOverride) return false;
        
        if ("lock".equals(adjust) || "unlock".equals(adjust)) {
            boolean doLock = "lock".equals(adjust);
            settings.put(projLockedKey, doLock ? "yes" : "no");
            settings.put(repoLockedKey, doLock ? "yes" : "no");
            settings.put(forkLockedKey, doLock ? "yes" : "no");
        } else if ("unset".equals(adjust)) {
            Config.cancelOverride(Config.O_LOCKED, p, settings);
        }
        
        return true;
    }
    
    /**
     * Orders repositories by name with NullSafe.compareVersionNumbersLite and falls back to
     * repository id, so two repositories with the same name compare unequal and both survive in a
     * TreeSet, which drops elements that compare as 0.
     */
    static final Comparator<AllReposQuery.RepoData> REPO_BY_NAME = (o1, o2)-> {
        String n1 = o1.name;
        String n2 = o2.name;
        int c = NullSafe.compareVersionNumbersLite(n1, n2);
        if (c == 0) c = NullSafe.compare(o1.repoId, o2.repoId);
        return c;
    };
    
    /**
     * Same scheme for projects: key first, then project id as tie breaker, so distinct projects
     * with equal keys are both kept.
     */
    static final Comparator<AllReposQuery.ProjData> PROJECT_BY_KEY = (o1, o2)-> {
        String n1 = o1.projKey;
        String n2 = o2.projKey;
        int c = NullSafe.compareVersionNumbersLite(n1, n2);
        if (c == 0) c = NullSafe.compare(o1.projId, o2.projId);
        return c;
    };
    
    /**
     * Number of repository rows per HTML page; project header rows do not advance the counter, so
     * they are not counted toward it.
     */
    static final int PAGE_SIZE = 1000;
    
    /**
     * Builds the audit rows for the user named by the user argument and returns them as HTML table
     * rows; when csvPrinter is given, the same data is also written as CSV records for every
     * repository regardless of currentPage. Throws RuntimeException unless the signed-in user
     * holds global ADMIN or SYS_ADMIN.
     */
    public static String allPermissionsHtmlTable(
            ApplicationUser currentUser,
            UserService userService,
            PermissionService permissionService,
            ProjectService projectService,
            LicenseService licenseService,
            RepositoryService repositoryService,
            SecurityService securityService,
            GitScm gitScm,
            PluginSettingsFactory pluginSettingsFactory,
            I18nService i18nService,
            ExecutorService atlassianExecutorService,
            URI baseUri,
            String user,
            CSVPrinter csvPrinter,
            int currentPage
            ) throws IOException {
        
        // Only the signed-in user's own global rights gate the report; the inspected user may be
        // anyone.
        boolean isAdmin =
                permissionService.hasGlobalPermission(currentUser, Permission.SYS_ADMIN) ||
                permissionService.hasGlobalPermission(currentUser, Permission.ADMIN);
        if (!isAdmin) throw new RuntimeException(
                "Only Bitbucket admins are allowed to execute allPermissionsHtmlTable()");
        
        // Runs before NORMAL_REPOS, PERSONAL_REPOS and getProjData are used below, so this call
        // must stay ahead of them.
        AllReposQuery.query(
                repositoryService,
                securityService,
                gitScm,
                pluginSettingsFactory,
                i18nService,
                0,
                null);
        
        // Null or blank input means the signed-in user; text that parses as a number is looked up
        // as a user id, anything else as a user name or email address. Example: "42" goes to
        // getUserById(42, true).
        user = (user!=null)?user.trim():"";
        ApplicationUser au;
        
        if ("".equals(user)) {
            au = currentUser;
        } else {
            Long l = Numbers.toLong(user);
            if (l == null) {
                au = userService.findUserByNameOrEmail(user);
            } else {
                int uid = l.intValue();
                au = userService.getUserById(uid, true);
            }
        }
        
        StringBuilder buf = new StringBuilder((1 << 14));
        
        if (au != null) { // Render the normal table...
            
            // Maps every repository id to its data; if an id were in both source maps, the
            // personal entry would win because it is added last.
            Map<Integer, AllReposQuery.RepoData> allRepos = new HashMap<>(
                    AllReposQuery.NORMAL_REPOS.size() + AllReposQuery.PERSONAL_REPOS.size());
            allRepos.putAll(AllReposQuery.NORMAL_REPOS);
            allRepos.putAll(AllReposQuery.PERSONAL_REPOS);
            
            // Projects are split by the map their repositories came from and kept sorted by key; a
            // project appears once per set however many repositories it has.
            Set<AllReposQuery.ProjData> normalProjs = new TreeSet<>(PROJECT_BY_KEY);
            Set<AllReposQuery.ProjData> personalProjs = new TreeSet<>(PROJECT_BY_KEY);
            
            // Distinct project ids across both sections, used only for the result count.
            Set<Integer> projIds = new HashSet<>();
            
            for (Map.Entry<Integer, AllReposQuery.RepoData> entry : AllReposQuery.NORMAL_REPOS.entrySet()) {
                AllReposQuery.ProjData pd = AllReposQuery.getProjData(entry.getValue().projId);
                if (pd != null) {
                    normalProjs.add(pd);
                    projIds.add(pd.projId);
                }
            }
            for (Map.Entry<Integer, AllReposQuery.RepoData> entry : AllReposQuery.PERSONAL_REPOS.entrySet()) {
                AllReposQuery.ProjData pd = AllReposQuery.getProjData(entry.getValue().projId);
                if (pd != null) {
                    personalProjs.add(pd);
                    projIds.add(pd.projId);
                }
            }
            
            // Project id to that project's repositories sorted by name, built from the merged map
            // so both sections look up the same structure.
            Map<Integer, Set<AllReposQuery.RepoData>> proj2repos = new HashMap<>();
            
            for (Map.Entry<Integer, AllReposQuery.RepoData> entry : allRepos.entrySet()) {
                AllReposQuery.RepoData rd = entry.getValue();
                Set<AllReposQuery.RepoData> set = proj2repos.computeIfAbsent(rd.projId, k -> new TreeSet<>(REPO_BY_NAME));
                set.add(rd);
            }
            
            // Counts repositories plus distinct projects. Example: 3 repositories spread over 2
            // projects give 5 results.
            final int totalResults = allRepos.size() + projIds.size();
            
            final boolean canLogin = licenseService.canLogin(au);
            // A user who is deactivated or not licensed to log in is shown struck through and gets
            // a warning note, but their permissions are still listed.
            final boolean inactive = !au.isActive() || !canLogin;
            
            String n = Strings.safeForHTML(au.getName());
            String d = Strings.safeForHTML(au.getDisplayName());
            buf.append("<tr><td>&nbsp;</td></tr>");
            buf.
                    append("<tr><td colspan='8'><br/><b>").
                    append(totalResults).
                    append("</b> results for: <b>");
            if (inactive) buf.append("<s>");
            buf.
                    append("[").
                    append(n).
                    append("] &lt;").
                    append(Strings.safeForHTML(au.getEmailAddress())).
                    append("&gt; - ").
                    append(d);
            if (inactive) buf.append("</s>");
            buf.
                    append("</b>&nbsp;<br/>&nbsp;<br/>Click here to download these results in CSV format:<br/>");
            
            int userId = au.getId();
            SimpleDateFormat YYYYMMdd = new SimpleDateFormat("yyyy.MM.dd");
            String ymd = YYYYMMdd.format(new Date());
            // The download name joins the current date as yyyy.MM.dd, the HTML-escaped user name
            // and a fixed suffix; the link passes the numeric user id as u, so the CSV request
            // resolves the same user.
            String f = ymd + "_" + n + "_bitbucket-permissions-audit.csv";
            buf
                    .append("<a href='bb_hook_admin/").append(f)
                    .append("?bbPage=cfGlobalPermissions&cfFormat=csv&u=").append(userId)
                    .append("'>").
                    append(f).
                    append("</a><br/>").
                    append("</td></tr>");
            
            if (inactive) {
                buf.
                        append("<tr><td>&nbsp;</td></tr>").
                        append("<tr><td colspan='8'>").
                        append("Note:  The user <b>[").append(n).append("]</b> <b style='color: red;'>is not currently allowed</b> to use Bitbucket.").
                        append("<br/>").
                        append("If their access <b>was restored</b>, the permissions listed below would re-activate.").
                        append("</td></tr>");
                // In CSV mode the warning becomes a single-cell record near the top of the file.
                if (csvPrinter != null) {
                    String note = "Note:  The user [" + n + "] is not currently allowed to use Bitbucket." + 
                            " If their access was restored, the permissions listed below would re-activate.";
                    csvPrinter.printRecord(note);
                }
            }
            
            // Highest page index by integer division. Example: 2500 repositories give lastPage 2,
            // meaning pages 0, 1 and 2.
            int lastPage = allRepos.size() / PAGE_SIZE;
            
            String pageHref = "./bb_hook_admin?bbPage=cfGlobalPermissions&amp;u=" + au.getId() + "&amp;page=";
            String aFirst = "<a href='" + pageHref + 0                                      + "'>First</a> &nbsp;|&nbsp; ";
            // Prev and Next are clamped to 0 and lastPage, so these links never point outside the
            // page range.
            String aPrev =  "<a href='" + pageHref + Math.max(0, (currentPage - 1))         + "'>Prev</a> &nbsp;|&nbsp; ";
            String aNext =  "<a href='" + pageHref + Math.min(lastPage, (currentPage + 1))  + "'>Next</a> &nbsp;|&nbsp; ";
            String aLast =  "<a href='" + pageHref + lastPage                               + "'>Last</a>";
            
            buf.
                    append("<tr><td>&nbsp;</td></tr>");
            
            // Navigation only appears when the repositories exceed one page.
            if (allRepos.size() > PAGE_SIZE) {
                buf.
                        append("<tr><td colspan='5'>").
                        append(aFirst).append(aPrev).append(aNext).append(aLast).
                        append("</td></tr>");
            }
            
            // One-element array so allPermissionsPrivate and the show helpers advance one shared
            // position; it counts repositories across both sections in display order.
            final int[] count = new int[1];
            
            String type;
            // CSV mode writes section titles as records; HTML mode writes the column header only
            // when the page starts inside the normal section.
            if (csvPrinter != null) {
                csvPrinter.printRecord("");
                type = "NORMAL PROJECTS";
                csvPrinter.printRecord(type);
            } else {
                // Example: with 1500 normal repositories, page 1 starts at 1000 < 1500 and shows
                // the header, while page 2 starts at 2000 and skips it.
                if ((currentPage * PAGE_SIZE) < AllReposQuery.NORMAL_REPOS.size()) {
                    type = "Regular Repositories";
                    buf
                            .append("<tr><th>").append(type)
                            .append("</th><th>Description</th><th>&nbsp;Fork&nbsp;</th><th>&nbsp;Public&nbsp;</th><th class='c'>&nbsp;Permissions&nbsp;</th></tr>");
                }
            }
            
            // Returns whether the repository position right after the normal section still falls
            // on the current page, which decides whether the personal section starts on this page.
            boolean stillShowing = allPermissionsPrivate(buf, au, permissionService,
                    projectService, repositoryService, normalProjs, proj2repos, baseUri,
                    csvPrinter, currentPage, count, allRepos.size(), true);
            
            if (csvPrinter != null) {
                csvPrinter.printRecord("");
                csvPrinter.printRecord("PERSONAL REPOSITORIES");
                allPermissionsPrivate(buf, au, permissionService,
                        projectService, repositoryService, personalProjs, proj2repos, baseUri,
                        csvPrinter, currentPage, count, allRepos.size(), false);
            } else {
                if (stillShowing) {
                    buf
                            .append("<tr><td>&nbsp;</td></tr>");
                }
                // Personal rows render when the normal section ended mid page or when the page
                // lies wholly past the normal section; otherwise every personal repository's
                // position would lie past this page's window.
                if (stillShowing || ((currentPage * PAGE_SIZE) >= AllReposQuery.NORMAL_REPOS.size())) {
                    type = "Personal Repositories";
                    buf
                            .append("<tr><th>").append(type)
                            .append("</th><th>Description</th><th>&nbsp;Fork&nbsp;</th><th>&nbsp;Public&nbsp;</th><th class='c'>&nbsp;Permissions&nbsp;</th></tr>");
                    allPermissionsPrivate(buf, au, permissionService,
                    projectService, repositoryService, personalProjs, proj2repos, baseUri,
                    csvPrinter, currentPage, count, allRepos.size(), false);
                }
            }

            // Repeats the page navigation beneath the table.
            if (allRepos.size() > PAGE_SIZE) {
                buf.
                        append("<tr><td colspan='5' style='border-top: 1px solid black;'>").
                        append(aFirst).append(aPrev).append(aNext).append(aLast).
                        append("</td></tr>");
            }
        } else {
            // Escapes the unmatched input before echoing it back into the HTML.
            buf.append("<tr><td>&nbsp;</td></tr>");
            buf.append("<tr><td>No match for [").append(Strings.safeForHTML(user)).append("] found!</td></tr>");
            buf.append("<tr><td>&nbsp;</td></tr>");
        }
        
        return buf.toString();
    }
    
            
    /**
     * Returns whether the next repository falls on currentPage and always advances count by one,
     * so it must be called once per repository in display order or later rows shift to other
     * pages.
     */
    static boolean showCurrentRepo(int currentPage, int[] count) {
        final int currentCount = count[0];
        count[0]++;
        // Counts positions before the increment and treats the window as [page*PAGE_SIZE,
        // (page+1)*PAGE_SIZE). For example, page 1 shows repos whose prior count is 1000 to 1999.
        return (currentPage * PAGE_SIZE) <= currentCount && currentCount < ((currentPage + 1) * PAGE_SIZE);
    }
    
    /**
     * Decides whether a project header row belongs on currentPage from the positions of its first
     * repository and of the slot after its last one; it reads count without changing it, since
     * header rows take no position.
     */
    static boolean showCurrentProj(int currentPage, int[] count, int reposForProj) {
        final int currentCount = count[0];
        // The first repository's position is tested against an inclusive upper bound. Example,
        // page 0: count 950 gives 0 <= 950 <= 1000, so the header shows.
        boolean showFirstRepo = (currentPage * PAGE_SIZE) <= currentCount && currentCount <= ((currentPage + 1) * PAGE_SIZE);
        final int nextCount = currentCount + reposForProj;
        // Position after the last repository, tested against (start, end]. Example: page 1, count
        // 950 and 100 repositories give 1050, inside (1000, 2000], so the header repeats on page 1
        // above its continuing repositories.
        boolean showLastRepo = (currentPage * PAGE_SIZE) < nextCount && nextCount <= ((currentPage + 1) * PAGE_SIZE);
        return showFirstRepo || showLastRepo;
    }
    
    /**
     * Writes the rows for one section: for each project an optional project row, then one row per
     * repository with the strongest permission the user holds. HTML rows outside the page go into
     * a per-project throwaway buffer. Returns whether the position after this section is still on
     * the page.
     */
    private static boolean allPermissionsPrivate(StringBuilder realBuf, ApplicationUser au,
            PermissionService permissionService, ProjectService projectService,
            RepositoryService repositoryService,
            Set<AllReposQuery.ProjData> projectIds,
            Map<Integer, Set<AllReposQuery.RepoData>> reposMap,
            URI baseUri, CSVPrinter csvPrinter, int currentPage, int[] count,
            int totalCount,
            boolean doingNormalProjects
    ) throws IOException {
        
        // Strips trailing slashes so links built as base + "/projects/..." never contain a double
        // slash.
        String b = baseUri.toASCIIString();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        final String base = b;
        
        // Global admin implies every project and repository permission, so the per-object checks
        // below short-circuit.
        final boolean isGlobalAdmin =
                permissionService.hasGlobalPermission(au, Permission.ADMIN) ||
                permissionService.hasGlobalPermission(au, Permission.SYS_ADMIN);
        
        for (AllReposQuery.ProjData pd : projectIds) {
            
            int projId = pd.projId;
            // Checked for null at the repository loop; repos.size() below is reached only when
            // doingNormalProjects is true.
            Set<AllReposQuery.RepoData> repos = reposMap.get(pd.projId);
            
            // Rows outside the current page are written to this throwaway buffer.
            StringBuilder fakeBuf = new StringBuilder(1 << 14);
            StringBuilder buf = fakeBuf;
            
            String pk = pd.projKey;
            // Project rows exist only in the normal section; personal projects get repository rows
            // only.
            boolean showCurrentProj = doingNormalProjects && showCurrentProj(currentPage, count, repos.size());
            if ((csvPrinter == null) && showCurrentProj) buf = realBuf;
            
            // In CSV mode every normal project gets its row, regardless of page.
            showCurrentProj = doingNormalProjects && (showCurrentProj || (csvPrinter != null));
            boolean pa = isGlobalAdmin;
            boolean pw = isGlobalAdmin;
            boolean pr = isGlobalAdmin;
            // Permission levels nest: admin implies write implies read, so each weaker check is
            // skipped once a stronger one holds.
            if (showCurrentProj) {
                pa =
                        isGlobalAdmin ||
                        
                        permissionService.hasProjectPermission(au, projId, Permission.PROJECT_ADMIN);
                pw =
                        pa ||
                        permissionService.hasProjectPermission(au, projId, Permission.PROJECT_WRITE);
                pr =
                        pw ||
                        permissionService.hasProjectPermission(au, projId, Permission.PROJECT_READ);
                
                String projDescription = "";
                
                // Descriptions are fetched in HTML mode, but a CSV export covering 3001 or more
                // repositories leaves them blank, sparing one service lookup per row.
                if ((csvPrinter == null) || (totalCount < 3001)) {
                    Project proj = projectService.getById(projId);
                    projDescription = proj.getDescription();
                }
                
                String pKey = Strings.safeForHTML(pk);
                String pDescription = Strings.safeForHTML(projDescription);
                
                // The raw key goes into the URL, the escaped key into the link text.
                String href = base + "/projects/" + pk + "/permissions";
                String link = "<td>&nbsp;<a href='" + href + "'>" + pKey + "</a>&nbsp;</td>";
                buf.append("<tr>").append(link);
                buf.append("<td>").append(Strings.truncateForHtml(pDescription)).append("</td>");
                buf.append("<td>&nbsp;</td><td>&nbsp;</td>");
                if (pa) {
                    buf.append("<td class='c'><b style='color: red;'>ADMIN</b></td></tr>");
                    // CSV columns are project key, repository slug, description, fork, public and
                    // permission; project rows leave slug, fork and public empty.
                    csvPrint(csvPrinter, pk, "", projDescription, "", "", "ADMIN");
                } else if (pw) {
                    buf.append("<td class='c'><b>WRITE</b></td></tr>");
                    csvPrint(csvPrinter, pk, "", projDescription, "", "", "WRITE");
                } else if (pr) {
                    buf.append("<td class='c'>READ</td></tr>");
                    csvPrint(csvPrinter, pk, "", projDescription, "", "", "READ");
                } else {
                    buf.append("<td class='c'>&nbsp;</td></tr>");
                    csvPrint(csvPrinter, pk, "", projDescription, "", "", "NONE");
                }
            }
            
            if (repos != null) {
                for (AllReposQuery.RepoData rd : repos) {
                    
                    int rId = rd.repoId;
                    
                    // Each repository starts from the throwaway buffer, so a visible project row
                    // does not carry visibility over to its repositories.
                    buf = fakeBuf;
                    boolean isShowing = showCurrentRepo(currentPage, count);
                    if (isShowing) buf = realBuf;
                    // In CSV mode every repository is processed and recorded, even those off the
                    // current page.
                    isShowing = isShowing || (csvPrinter != null);
                    
                    if (isShowing) {
                        
                        // Project grants flow down: a project admin counts as admin on each of its
                        // repositories, and likewise for write and read.
                        boolean a = pa || permissionService.hasRepositoryPermission(au, rId, Permission.REPO_ADMIN);
                        boolean w = pw || a || permissionService.hasRepositoryPermission(au, rId, Permission.REPO_WRITE);
                        boolean r = pr || w || permissionService.hasRepositoryPermission(au, rId, Permission.REPO_READ);
                        
                        boolean isFork = rd.isFork;
                        boolean isPublic = rd.isPublic;
                        String repoName = rd.name;
                        // The slug used in the link and in CSV is derived from the stored name
                        // through RepositoryUtil.nameToSlug.
                        String slug = RepositoryUtil.nameToSlug(repoName);
                        
                        String pKey = Strings.safeForHTML(pk);
                        String rSlug = Strings.safeForHTML(slug);
                        
                        String repoDescription = "";
                        
                        if ((csvPrinter == null) || (totalCount < 3001)) {
                            Repository repo = repositoryService.getById(rId);
                            repoDescription = repo.getDescription();
                        }
                        
                        String rDescription = Strings.safeForHTML(repoDescription);
                        
                        buf
                                .append("<tr><td>&nbsp;").append(pKey).append("&nbsp;/&nbsp;");
                        String publicTd = isPublic ? "<td>&nbsp;PUBLIC&nbsp;</td>" : "<td>&nbsp;</td>";
                        
                        String href = base + "/projects/" + pk + "/repos/" + slug + "/permissions";
                        String link = "<a href='" + href + "'>" + rSlug + "</a>&nbsp;</td>";
                        String forkTd = isFork ? "<td>&nbsp;FORK&nbsp;</td>" : "<td>&nbsp;</td>";
                        String descriptionTd = "<td>" + Strings.truncateForHtml(rDescription) + "</td>";
                        buf
                                .append(link)
                                .append(descriptionTd)
                                .append(forkTd)
                                .append(publicTd);
                        
                        buf.append("<td class='c'>");
                        if (a) {
                            buf.append("<b style='color: red'>ADMIN</b></td></tr>");
                            csvPrint(csvPrinter, pk, slug, repoDescription, isFork ? "FORK" : "", isPublic ? "PUBLIC" : "", "ADMIN");
                        } else if (w) {
                            buf.append("<b>WRITE</b></td></tr>");
                            csvPrint(csvPrinter, pk, slug, repoDescription, isFork ? "FORK" : "", isPublic ? "PUBLIC" : "", "WRITE");
                        } else if (r) {
                            buf.append("READ</td></tr>");
                            csvPrint(csvPrinter, pk, slug, repoDescription, isFork ? "FORK" : "", isPublic ? "PUBLIC" : "", "READ");
                        } else {
                            buf.append("&nbsp;</td></tr>");
                            csvPrint(csvPrinter, pk, slug, repoDescription, isFork ? "FORK" : "", isPublic ? "PUBLIC" : "", "NONE");
                        }
                    }
                }
            }
            
            // A spacer row and a blank CSV record close each project's block; off the page the
            // spacer goes into the throwaway buffer.
            buf.
                    append("<tr><td>&nbsp;</td></tr>");
            csvPrint(csvPrinter, "");
        }
        
        // Peeks at the position after the last row; since showCurrentRepo always increments, the
        // decrement below undoes the peek.
        boolean nextIsShowing = showCurrentRepo(currentPage, count);
        count[0]--;   // put the count back to the way it was.
        
        return nextIsShowing;
    }

    /**
     * Normalizes a sort string by scanning from the end: each character is kept once,
     * case-insensitively, at its last occurrence, and blank input becomes "r". Traced examples:
     * "ab" stays "ab", "abA" becomes "bA", "aab" becomes "Ab" and "rr" becomes "R".
     */
    public static String processSort(String sort) {
        sort = (sort != null)?sort.trim():"";
        if ("".equals(sort)) sort = "r";
        StringBuilder buf = new StringBuilder();
        Set<Character> saw = new HashSet<>();
        // Sentinel previous character so the first character scanned is treated as new.
        char prev = (char)0xFFFF;
        for (int i=sort.length() - 1; i>=0; i--) {
            char c = sort.charAt(i);
            char cLower = Character.toLowerCase(c);
            char cUpper = Character.toUpperCase(c);
            // A character identical to the one just scanned uppercases the first character of the
            // result; in the traced examples that is the doubled letter itself.
            if (c == prev) {
                buf.setCharAt(0, cUpper);
            } else if (!saw.contains(cLower)) {
                buf.insert(0, c);
                saw.add(cLower);
            }
            prev = c;
        }
        return buf.toString();
    }
    
    /**
     * Lets callers write CSV rows unconditionally; a null printer means HTML mode and nothing is
     * written.
     */
    private static void csvPrint(CSVPrinter csv, Object... row) throws IOException {
        if (csv != null) csv.printRecord(row);
    }
    
    /**
     * Builds HTML rows showing whether configuration is locked: one row for the global defaults,
     * then one per project with its effective state and radio buttons. A state is Locked when all
     * three flags are true, Unlocked when all are false, and Partial otherwise.
     */
    public static String allConfigLocksHtmlTable(URI baseUri, ProjectService projectService, PluginSettings settings) {
        
        String b = baseUri.toASCIIString();
        while (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        final String base = b;
        
        List<Project> allProjects = ProjectUtil.allProjects(projectService);
        
        StringBuilder buf = new StringBuilder(1 << 13);
        
        // Status cells hold the placeholder #A#, replaced with the row's anchor, which links to
        // ?a=b for the global row and to ?p= plus the project id for project rows.
        String href = "<a class='bbLockA' href='?a=b'>";
        final String tdLocked = "<td class='bbLockStatus bbLocked'>#A#Locked</a></td>";
        final String tdUnlocked = "<td class='bbLockStatus bbUnlocked'>#A#Unlocked</a></td>";
        final String tdHybrid = "<td class='bbLockStatus bbHybrid'>#A#Partial</a></td>";
        
        // Passing null for the project reads the global effective values.
        boolean projectsLocked = Config.
                getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PROJECTS, null, null, settings);
        boolean reposLocked = Config.
                getEffectiveBoolean(Config.HOOK_LOCKED_FOR_REGULARS, null, null, settings);
        boolean forksLocked = Config.
                getEffectiveBoolean(Config.HOOK_LOCKED_FOR_FORKS, null, null, settings);
        boolean isLocked = projectsLocked && reposLocked && forksLocked;
        boolean isUnlocked = !projectsLocked && !reposLocked && !forksLocked;
        
        buf.append("<tr><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td><td>&nbsp;</td></tr>\n");
        buf.append("<tr><td class='bbKey' colspan='2'><a href='?a=b'>Global&nbsp;Defaults</a></td>");
        String td = isLocked ? tdLocked : (isUnlocked ? tdUnlocked : tdHybrid);
        td = td.replace("#A#", href);
        buf.append(td);
        buf.append("</tr>");
        buf.append("<tr><td>&nbsp;</td></tr>");
        buf.append("<tr><td colspan='4'><b>Configuration Locks - Project Overrides:</b></td></tr>");
        buf.append("<tr><td>&nbsp;</td></tr>");
        buf.append(
                "<tr><th>Project</th><th>Key</th><th>Project&nbsp;Description</th><th style='text-align: center;'>Current<br/>Lock&nbsp;Status</th><th style='text-align: center;'>Action</th></tr>");
        for (Project p : allProjects) {
            
            // href is rebuilt for each project so its status cell links to that project.
            href = "<a class='bbLockA' href='?p=" + p.getId() + "'>";
            Config.hasOverride(Config.O_LOCKED, p, settings);
            
            String pKey = Strings.safeForHTML(p.getKey());
            String pName = Strings.safeForHTML(p.getName());
            String pDescription = Strings.safeForHTML(p.getDescription());
            
            buf.
                    append("<tr><td class='bbName'>").append(pName).append("</td>");
            buf.
                    append("<td class='bbKey'><a href='").append(base).append("/projects/").append(p.getKey()).append("/permissions'>").append(pKey).append("</a></td>");
            buf.
                    append("<td class='bbDescription'>").append(Strings.truncateForHtml(pDescription)).append("</td>");
            
            // Reuses the global-row variables, now evaluated for project p.
            projectsLocked = Config.
                    getEffectiveBoolean(Config.HOOK_LOCKED_FOR_PROJECTS, p, null, settings);
            reposLocked = Config.
                    getEffectiveBoolean(Config.HOOK_LOCKED_FOR_REGULARS, p, null, settings);
            forksLocked = Config.
                    getEffectiveBoolean(Config.HOOK_LOCKED_FOR_FORKS, p, null, settings);
            isLocked = projectsLocked && reposLocked && forksLocked;
            isUnlocked = !projectsLocked && !reposLocked && !forksLocked;
            
            td = isLocked ? tdLocked : (isUnlocked ? tdUnlocked : tdHybrid);
            td = td.replace("#A#", href);
            buf.append(td);
            
            buf.
                    append("<td class='bbLockCheckBox'>");
            
            // Radios share the name p_ plus project id, so a browser allows one choice per
            // project; the noop and unset options sit inside HTML comments and do not render,
            // leaving unlock and lock, which match adjust values that applyAdjustment accepts.
            buf.
                    append("<!-- &nbsp;&nbsp;&nbsp; <input value='noop'     id='noop_p_").append(p.getId()).
                    append("' name='p_").append(p.getId()).
                    append("' type='radio' checked='checked' /> <label for='noop_p_").append(p.getId()).
                    append("'>Leave As Is</label -->");
            buf.
                    append("<!-- &nbsp;&nbsp;&nbsp; <input value='unset'   id='unset_p_").append(p.getId()).
                    append("' name='p_").append(p.getId()).
                    append("' type='radio' /> <label for='unset_p_").append(p.getId()).
                    append("'>Remove Override</label -->");
            buf.
                    append("&nbsp;&nbsp;&nbsp; <input value='unlock' id='unlock_p_").append(p.getId()).
                    append("' name='p_").append(p.getId()).
                    append("' type='radio' /> <label for='unlock_p_").append(p.getId()).
                    append("'>Unlock</label>");
            buf.
                    append("&nbsp;&nbsp;&nbsp; <input value='lock'     id='lock_p_").append(p.getId()).
                    append("' name='p_").append(p.getId()).
                    append("' type='radio' /> <label for='lock_p_").append(p.getId()).
                    append("'>Lock</label>");
            buf.
                    append("</td>");
            
            buf.
                    append("</tr>\n");
        }
        
        return buf.toString();
    }
    
}
