/*
 * Serves an HTML page that lists repositories, either from all projects or from the one project
 * named in the request path, sorted, filtered by name and paged 100 at a time. doGet gets
 * repository activity records from AllReposQuery.query and orders them with ProbeHolder.sort using
 * the key returned by ProjectConfigList.processSort. It then drops records the user cannot read,
 * keeps those whose name or slug contains the filter, and cuts out the requested page. Each row is
 * built as an HTML string, with repository data reread through RepositoryService. The rows, paging
 * text and column sort arrows are passed to a Soy template for rendering.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.license.LicenseService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.soy.renderer.SoyTemplateRenderer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Exported as a service and named for injection; all collaborators arrive through the constructor
 * and are kept in final fields, so one instance can serve concurrent requests without per-request
 * fields.
 */
@ExportAsService({ControlFreakSortedReposServlet.class})
@Named("ControlFreakAdminServlet")
public class ControlFreakSortedReposServlet extends HttpServlet {

    @ComponentImport
    private final SoyTemplateRenderer renderer;
    @ComponentImport
    private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport
    private final AuthenticationContext authenticationContext;
    @ComponentImport
    private final PermissionService permissionService;
    @ComponentImport
    private final ClusterService clusterService;
    @ComponentImport
    private final ProjectService projectService;
    @ComponentImport
    private final UserService userService;
    @ComponentImport
    private final LicenseService licenseService;
    @ComponentImport
    private final AvatarService avatarService;
    @ComponentImport
    private final RepositoryService repositoryService;
    @ComponentImport
    private final SecurityService securityService;
    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final GitScm gitScm;
    @ComponentImport
    private final I18nService i18nService;
    @ComponentImport
    private final ApplicationPropertiesService propertiesService;

    // Computed once in the constructor from the cluster service and passed unchanged to every
    // AllReposQuery.query call.
    private final int nodePosition;

    // Markup for the sort indicators of the column headers; the chosen one is placed in the
    // template context under that column's arrow key.
    private static final String SVG_UP_ARROW = "<svg style='vertical-align: middle;' width='16' height='16' viewBox='0 0 24 24' role='presentation'><path d='M11.293 5.293l-5.5 5.499a1.002 1.002 0 000 1.415.999.999 0 001.414 0L11 8.414V18a1 1 0 002 0V8.414l3.793 3.793a1 1 0 101.414-1.415l-5.5-5.499A.993.993 0 0012 5a.993.993 0 00-.707.293z' fill='currentColor' fill-rule='evenodd'></path></svg>";
    private static final String SVG_DOWN_ARROW = "<svg style='vertical-align: middle;' width='16' height='16' viewBox='0 0 24 24' role='presentation'><path d='M11 6v9.586l-3.793-3.793a.999.999 0 00-1.414 0c-.39.39-.39 1.024 0 1.415l5.5 5.499A.993.993 0 0012 19a.993.993 0 00.707-.293l5.5-5.499a1 1 0 10-1.414-1.415L13 15.586V6a1 1 0 00-2 0z' fill='currentColor' fill-rule='evenodd'></path></svg>";
    // An empty 16x16 icon for unsorted columns, so every header carries an icon of the same size.
    private static final String SVG_NO_ARROW = "<svg style='vertical-align: middle;' width='16' height='16' viewBox='0 0 24 24' role='presentation'></svg>";

    @Inject
    public ControlFreakSortedReposServlet(SoyTemplateRenderer renderer,
            PluginSettingsFactory pluginSettingsFactory,
            AuthenticationContext authenticationContext,
            PermissionService permissionService,
            ProjectService projectService,
            RepositoryService repositoryService,
            GitScm gitScm,
            I18nService i18nService,
            ApplicationPropertiesService propertiesService,
            UserService userService,
            ClusterService clusterService,
            LicenseService licenseService,
            SecurityService securityService,
            ExecutorService atlassianExecutorService,
            AvatarService avatarService,
            EventPublisher eventPublisher) {
        this.renderer = renderer;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
        this.clusterService = clusterService;
        this.projectService = projectService;
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.eventPublisher = eventPublisher;
        this.gitScm = gitScm;
        this.i18nService = i18nService;
        this.propertiesService = propertiesService;
        this.userService = userService;
        this.licenseService = licenseService;
        this.avatarService = avatarService;
        // Derived through ControlFreakRepoActivityServlet, so this servlet and that one use the
        // same position for the current cluster node.
        this.nodePosition = ControlFreakRepoActivityServlet.nodePosition(clusterService);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException, ServletException {
        String sort = req.getParameter("o");
        String pageString = req.getParameter("page");
        String clear = req.getParameter("bbcf-clear-filter");
        if ("clear".equalsIgnoreCase(clear)) {
            // Drops the filter by redirecting to the same listing with only the sort and page
            // parameters.
            res.sendRedirect("./get?o=" + sort + "&page=" + pageString);
            return;
        }

        // A new formatter per request, since SimpleDateFormat is not thread-safe; it formats in
        // the server's default time zone.
        SimpleDateFormat YYYYMMdd = new SimpleDateFormat("yyyy-MM-dd");

        String filterString = req.getParameter("f");
        String filter = (filterString != null) ? filterString.trim() : "";
        // The filter is lower-cased so it can be compared with the lower-cased repository names
        // and slugs in the permission loop.
        filter = RepositoryUtil.removeInvalidChars(filter).toLowerCase(Locale.ENGLISH);

        Long pageLong = Numbers.toLong(pageString);
        // A missing or non-numeric page, including "last", becomes 0, which is then treated like
        // page 1.
        int page = (pageLong != null) ? pageLong.intValue() : 0;
        boolean goToLastPage = "last".equalsIgnoreCase(pageString);

        String pathInfo = req.getPathInfo();
        String projKey = "";
        Project projTemp = null;
        // Path info "/KEY/get" yields project key "KEY" and limits the listing to that project. A
        // bare "/get", no path or an empty key lists repositories from all projects, with p left
        // null.
        if (pathInfo != null && pathInfo.contains("/get") && !("/get".equals(pathInfo.trim()))) {
            int x = pathInfo.lastIndexOf("/get");
            if (x >= 0) {
                projKey = pathInfo.substring(1, x).trim();
                if (!"".equals(projKey)) {
                    projTemp = this.projectService.getByKey(projKey);
                }
            }
        }
        // Final copy of the project so the rest of the method can test for the single-project case
        // with p != null.
        final Project p = projTemp;

        // Only the map's keys are used; they are copied into a list so they can be sorted and
        // pruned.
        ConcurrentHashMap<ProbeHolder, Boolean> map = AllReposQuery.query(repositoryService, securityService, gitScm, pluginSettingsFactory, i18nService, nodePosition, p);
        List<ProbeHolder> probes = new ArrayList<>(map.keySet());
        // The normalized sort key replaces the raw parameter, so both ProbeHolder.sort and the
        // arrow loop below read the same value.
        sort = ProjectConfigList.processSort(sort);
        ProbeHolder.sort(probes, sort);

        final int PAGE_SIZE = 100;
        // Pages are 1-based in the request and 0-based here: page=1 and page=0 both give 0.
        int actualPage = Math.max(page - 1, 0);
        // Number of pages before permission and filter pruning: 250 records give 249/100 + 1 = 3.
        // With no records, -1/100 is 0 in integer division, so this is 1.
        int finalPage = ((probes.size() - 1) / PAGE_SIZE) + 1;
        // Total before pruning; it appears as the "of N repositories" figure.
        int origProbesSize = probes.size();
        // A requested page that starts at or past the end falls back to the last page. For
        // example, 250 repositories and page=5 gives 400 >= 250, so actualPage becomes 2.
        if ((actualPage * PAGE_SIZE) >= probes.size()) {
            goToLastPage = true;
        }
        // On the last page, an exact multiple steps back one page. For example, 200 repositories
        // gives actualPage 2, reduced by one, so page 2 of 2 is shown instead of an empty page 3.
        // With no repositories, page 1 of 1 is shown.
        if (goToLastPage) {
            actualPage = (probes.size() / PAGE_SIZE);
            if (actualPage > 0 && (actualPage * PAGE_SIZE) == probes.size()) {
                actualPage--;
            }
        }

        Iterator<ProbeHolder> it = probes.iterator();
        List<ProbeHolder> tempList = new ArrayList<>();
        // Matches needed to fill every page up to and including the chosen one: page index 2 needs
        // 300.
        int targetSize = PAGE_SIZE * (actualPage + 1);
        boolean hasAdmin;
        if (p != null) {
            // A project admin, or a global admin or system admin for the all-projects listing,
            // sees every record without a check per repository.
            hasAdmin = permissionService.hasProjectPermission(p, Permission.PROJECT_ADMIN);
        } else {
            hasAdmin = permissionService.hasGlobalPermission(Permission.ADMIN) ||
                permissionService.hasGlobalPermission(Permission.SYS_ADMIN);
        }
        boolean didPermissionRemoval = false;
        boolean didBreak = false;
        while (it.hasNext()) {
            ProbeHolder ph = it.next();
            boolean canRead = hasAdmin || permissionService.hasRepositoryPermission(ph.repoId, Permission.REPO_READ);
            if (!canRead) {
                // Unreadable records are removed from the list itself, so they are neither counted
                // nor shown.
                it.remove();
                didPermissionRemoval = true;
            } else {
                if (!("".equals(filter))) {
                    String name = ph.getRepoName().toLowerCase(Locale.ENGLISH);
                    String slug = ph.getRepoSlug().toLowerCase(Locale.ENGLISH);
                    if (name.contains(filter) || slug.contains(filter)) {
                        tempList.add(ph);
                    }
                } else {
                    tempList.add(ph);
                }
                // Collection stops once the chosen page is full. For the last page the loop runs
                // to the end, because its start depends on the total number of matches.
                if (!goToLastPage && (tempList.size() >= targetSize)) {
                    didBreak = true;
                    break;
                }
            }
        }
        int currentPageSize = PAGE_SIZE;
        if (((PAGE_SIZE * (actualPage + 1)) > tempList.size())) {
            // A partial final page holds the remainder: 250 matches on page index 2 give 250 % 100
            // = 50 rows.
            currentPageSize = tempList.size() % PAGE_SIZE;
        }
        int startPos = (actualPage * PAGE_SIZE) + 1;
        // With 50 rows on page index 2, startPos is 201 and endPos 250.
        int endPos = ((startPos + currentPageSize) - 1);
        String showing = "Showing " + startPos + "-" + endPos + " of " + origProbesSize + " repositories (page " + (actualPage + 1) + " of " + finalPage + ")";
        // When the loop reached the end after removing unreadable records, the computed range and
        // page count may not match what is shown, so a generic message replaces them.
        if (!didBreak && didPermissionRemoval) {
            showing = "Showing last page";
            if (actualPage == 0) {
                showing = "Showing only page";
            }
        }
        // Both values are 1-based page numbers for the template: at page index 0, next is "2" and
        // prev is "0".
        String nextPage = "" + (actualPage + 2);
        String prevPage = "" + actualPage;
        while (tempList.size() > currentPageSize) {
            // tempList holds every match from the first page up to this one, so dropping from the
            // front leaves only the last currentPageSize entries, which is this page.
            tempList.remove(0);
        }
        probes = tempList;

        StringBuilder buf = new StringBuilder(131072);

        boolean isFirst = true;
        for (ProbeHolder ph : probes) {

            int r = ph.repoId;
            String forkProj = "";
            String forkRepo = "";
            String pKey = ph.getProjKey();

            Repository rr = repositoryService.getById(r);
            if (rr == null) {
                // A repository that no longer resolves by id is skipped, so a page can show fewer
                // rows than the paging text states.
                continue;
            }
            boolean isFork = rr.isFork();
            if (isFork) {
                // For a fork, the origin's project key and slug feed the icon's tooltip.
                Project forkP = rr.getOrigin().getProject();
                forkProj = Strings.safeForHTML(forkP.getKey());
                forkRepo = Strings.safeForHTML(rr.getOrigin().getSlug());
            }
            String repoName = ph.getRepoName();
            String repoSlug = Strings.safeForHTML(ph.getRepoSlug());
            String bitbucketUrl = propertiesService.getBaseUrl().toASCIIString();
            // Relative link to this servlet's project-scoped listing, which the path parsing above
            // turns into a listing limited to that project.
            String pLink = "./" + pKey + "/get";
            // Absolute link to the repository's browse page, built from the configured base URL.
            String rLink = bitbucketUrl + "/projects/" + pKey + "/repos/" + repoSlug + "/browse";
            // Escaped before display, so the filter highlight below searches the escaped name.
            repoName = Strings.safeForHTML(repoName);
            String projName = Strings.safeForHTML(pKey);

            String d = rr.getDescription();
            d = (d != null) ? Strings.safeForHTML(d.trim()) : "";

            String forkTitle = isFork ? " title='This repository is a fork of " + forkProj + "/" + forkRepo + "' " : " ";
            String type = isFork ? "Fork" : "Repository";
            String typeLower = isFork ? "fork" : "repository";

            // Only the first row written gets this class; isFirst is cleared after each row.
            String focused = " class='focused'";

            // The author time is shown as write time and the committer time as commit time. Commit
            // time falls back to write time when absent.
            Object[] hit = ph.probeHit;
            String lastCommitter = ProbeHolder.buildCommitterCell(hit);
            lastCommitter = Strings.safeForHTML(lastCommitter);

            // These casts require the record array to hold Long values at the
            // ControlFreakRepoActivityServlet index positions.
            Long size = (Long) hit[ControlFreakRepoActivityServlet.REPO_SIZE];
            Long last180Days = (Long) hit[ControlFreakRepoActivityServlet.LAST_180_DAYS_COUNT];

            Long writeTime = (Long) hit[ControlFreakRepoActivityServlet.AUTHOR_TIME];
            Long commitTime = (Long) hit[ControlFreakRepoActivityServlet.COMMITTER_TIME];
            if (commitTime == null) {
                commitTime = writeTime;
            }
            if ((commitTime != null) && (commitTime != 0L) && (commitTime != -1L)) {
                // Stored times are in seconds and Date expects milliseconds; 0 and -1 are left
                // unscaled.
                commitTime = commitTime * 1000;
            }

            buf.append("<tr").append((isFirst) ? (focused) : "").append(">");
            buf.append("<td class='name-col'>");
            buf.append("<span ").append(forkTitle);
            buf.append("class='aui-icon aui-icon-small aui-iconfont-").append(typeLower).append("-small repository-icon'>");
            buf.append(type);
            buf.append("</span>");
            if (p == null) {
                // The project column appears only in the all-projects listing, since the project
                // page already names its project.
                buf.append("<span class='project-name'><a href='").append(pLink).append("'>");
                buf.append(projName);
                buf.append("</a>&nbsp;/&nbsp;");
            }
            buf.append("&nbsp;<span class='repository-name'><a href='").append(rLink).append("'>");
            if ("".equals(filter)) {
                buf.append(repoName);
            } else {
                // The match is looked up in the name without lower-casing, so the bold highlight
                // appears only where the name's case matches the lower-case filter, even though
                // the row was selected case-insensitively.
                int x = repoName.indexOf(filter);
                if (x >= 0) {
                    buf.append(repoName.substring(0, x));
                    buf.append("<b>").append(filter).append("</b>");
                    buf.append(repoName.substring(x + filter.length()));
                } else {
                    buf.append(repoName);
                }
            }
            buf.append("</a></span>");
            buf.append("</td>");
            buf.append("<td class='description-col'>");
            buf.append("<p class='repository-description'>").append(d).append("</p>");
            buf.append("</td>");
            if (ph.isEmptyRepository()) {
                // Empty repositories get blank size and activity cells and an "<empty>" marker
                // instead of a date, so their size and time values are not read.
                buf.append("<td>&nbsp;</td><td>&nbsp;</td>");
                buf.append("<td class='bbcf-date'><i>&lt;empty&gt;</i></td>");
            } else {
                buf.append("<td class='bbcf-numeric'>").append(size).append("</td>");
                buf.append("<td class='bbcf-numeric'>").append(last180Days).append(" Commits</td>");
                buf.append("<td class='bbcf-date'>").append(YYYYMMdd.format(new Date(commitTime))).append("</td>");
            }
            buf.append("<td class='bbcf-mail'>").append(lastCommitter).append("</td>");
            buf.append("</tr>\n");
            isFirst = false;
        }
        String rows = buf.toString();
        {
            String targetPage = "lansavel.hook.sorted_repos_all";
            Map<String, Object> context = new LinkedHashMap<>();
            context.put("cf_current_sort", sort);
            context.put("cf_current_filter", filter);
            context.put("cf_sorted_rows", rows);
            context.put("showing", showing);
            context.put("nextPage", nextPage);
            context.put("prevPage", prevPage);
            // Every column starts with the empty icon; the loop below replaces only those named in
            // the sort key.
            context.put("cf_name_arrow", SVG_NO_ARROW);
            context.put("cf_size_arrow", SVG_NO_ARROW);
            context.put("cf_last180_arrow", SVG_NO_ARROW);
            context.put("cf_commitDate_arrow", SVG_NO_ARROW);
            context.put("cf_committer_arrow", SVG_NO_ARROW);
            // Characters are handled in order, so a later character can override an arrow set by
            // an earlier one.
            char[] sortArray = sort.toCharArray();
            for (char c : sortArray) {
                switch (c) {
                    // Lower-case letters show a down arrow and upper-case letters an up arrow for
                    // their column, except for the name column, where 'r' is up and 'R' is down.
                    case 'a':
                        context.put("cf_last180_arrow", SVG_DOWN_ARROW);
                        break;
                    case 'A':
                        context.put("cf_last180_arrow", SVG_UP_ARROW);
                        break;
                    case 'c':
                        context.put("cf_commitDate_arrow", SVG_DOWN_ARROW);
                        break;
                    case 'C':
                        context.put("cf_commitDate_arrow", SVG_UP_ARROW);
                        break;
                    case 'w':
                        context.put("cf_committer_arrow", SVG_DOWN_ARROW);
                        break;
                    case 'W':
                        context.put("cf_committer_arrow", SVG_UP_ARROW);
                        break;
                    case 'z':
                        context.put("cf_size_arrow", SVG_DOWN_ARROW);
                        break;
                    case 'Z':
                        context.put("cf_size_arrow", SVG_UP_ARROW);
                        break;
                    case 'r':
                        context.put("cf_name_arrow", SVG_UP_ARROW);
                        // falls through: a name sort clears the arrows of the other columns
                    case 'R':
                        // Needed because 'r' also reaches this case by falling through, and its up
                        // arrow must be kept.
                        if (c == 'R') {
                            context.put("cf_name_arrow", SVG_DOWN_ARROW);
                        }
                        // A name sort character resets the other columns to the empty icon,
                        // including arrows set by earlier characters.
                        context.put("cf_size_arrow", SVG_NO_ARROW);
                        context.put("cf_last180_arrow", SVG_NO_ARROW);
                        context.put("cf_commitDate_arrow", SVG_NO_ARROW);
                        context.put("cf_committer_arrow", SVG_NO_ARROW);

                }
            }
            // The project listing uses its own template and adds the project key, name and web
            // item key to the context. The all-projects listing keeps the default template.
            if (p != null) {
                context.put("webItemKey", "bit-booster-sorted-repos");
                context.put("projectKey", p.getKey());
                context.put("projectName", p.getName());
                targetPage = "lansavel.hook.sorted_repos";
            }
            res.setContentType("text/html;charset=utf-8");
            // The template key is looked up within the named plugin module; the rows string is
            // passed already escaped and assembled.
            this.renderer.render(res.getWriter(), "com.bit-booster.bb.hooks:bb-hook-soy", targetPage, context);
        }

    }

}
