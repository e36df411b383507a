/*
 * Static helpers for Bitbucket repository naming and caching: two ways to clean a name, a parser
 * that pulls the project and repository keys out of a slash-separated path, and allRepos, which
 * refreshes the shared maps in AllReposQuery. allRepos pages through either every repository or
 * one project's repositories, passes each repository and project to the AllReposQuery getters, and
 * then writes per-project repository counts. Only a run without a project also deletes cache
 * entries for repositories and projects that no longer showed up.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RepositoryUtil {

    private static final boolean DEBUG = false;
    private static final Logger LOG = LoggerFactory.getLogger(RepositoryUtil.class);

    /**
     * NFKD splits an accented letter into its base letter plus a combining mark, which the first
     * replaceAll then drops as non-Basic-Latin; each run of other disallowed characters becomes
     * one hyphen. Example: "Café Menu!" becomes "Cafe Menu!", then "Cafe-Menu-", then
     * "cafe-menu-".
     */
    public static String nameToSlug(String name) {
        return Normalizer.normalize(name, Normalizer.Form.NFKD)
        .replaceAll("[^\\p{InBasicLatin}]+", "")
        .replaceAll("[^a-zA-Z\\-_0-9.]+", "-")
        .toLowerCase(Locale.ENGLISH);
    }

    /**
     * Unlike nameToSlug, this keeps non-Latin letters and digits and keeps inner spaces. The trim
     * only strips the ends, so "  My Repo!#2 " gives "My Repo2".
     */
    public static String removeInvalidChars(String name) {
        StringBuilder buf = new StringBuilder(name.length());
        for (int i=0; i<name.length(); i++) {
            char c = name.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                buf.append(c);
            } else  switch(c) {
            case ' ':
            case '-':
            case '_':
            case '.':
                buf.append(c);
            }
        }

        return buf.toString().trim();
    }

    /**
     * Each value is the component right after a marker word, matched case-insensitively, and a
     * later match overwrites an earlier one. Example: "/users/dev/repos/tools" gives {"~DEV",
     * "tools"}. The result is null unless both a project and a repo were found.
     */
    public static String[] parsePath(String path) {
        String[] components = path.split("/");
        String project = null, repo = null;
        String prevString = "";
        for (String s : components) {
            if ("users".equalsIgnoreCase(prevString)) {
                project = '~' + s.toUpperCase(Locale.ENGLISH);
            } else if ("projects".equalsIgnoreCase(prevString)) {
                project = s;
            } else if ("repos".equalsIgnoreCase(prevString)) {
                repo = s;
            }
            prevString = s;
        }
        if (project != null && repo != null) {
            return new String[] { project, repo };
        }
        return null;
    }

    /** Populates the cached project and repository maps
     */
    public static void allRepos(RepositoryService repositoryService, Project project) {
        long start = System.currentTimeMillis();
        int normalCount = 0, personalCount = 0;

        Set<Integer> invalidRepoIds = null;
        Set<Integer> invalidProjIds = null;
        Map<Integer, Integer> repoCountsByProj = new HashMap<>();
        // The full-scan case starts from every cached repository and project id; each id seen
        // while paging is removed, so whatever is left at the end is stale.
        if (project == null) {
            // do the removal step 
            invalidRepoIds = new HashSet<>(AllReposQuery.NORMAL_REPOS.size() +
                                            AllReposQuery.PERSONAL_REPOS.size());
            invalidRepoIds.addAll(AllReposQuery.NORMAL_REPOS.keySet());
            invalidRepoIds.addAll(AllReposQuery.PERSONAL_REPOS.keySet());

            invalidProjIds = new HashSet<>(AllReposQuery.PROJ_DATA.keySet());
        }

        // Paging follows getNextPageRequest until the last page, so 999 is only the per-request
        // batch size.
        PageRequest next = new PageRequestImpl(
            /* start = */ 0, /* limit = */ 999
        );
        if (project != null) {
            AllReposQuery.ProjData projData = AllReposQuery.getProjData(project);
            projData.projKey = project.getKey();
        }
        while (next != null) {
            Page<Repository> page;
            if (project != null) {
                page = repositoryService.findByProjectId(project.getId(), next);
            } else {
                 page = repositoryService.findAll(next);
            }
            for (Repository repo : page.getValues()) {
                Project toCheckProject = repo.getProject();

                // keep a tally of how many repositories per project:
                int projId = toCheckProject.getId();
                // Counts are collected here and written after paging, so each project ends up with
                // its total across all pages.
                repoCountsByProj.merge(projId, 1, Integer::sum);

                // make sure the project is cached:
                AllReposQuery.getProjData(toCheckProject);

                // keep track of what's there, then cleanup afterwards:
                if (project == null) {
                    invalidProjIds.remove(toCheckProject.getId());
                    invalidRepoIds.remove(repo.getId());
                }
                // cache the repository data:
                cacheRepository(repo);

                // count personal and normal repositories separately:
                if (toCheckProject.getType() == (ProjectType.PERSONAL)) {
                    personalCount++;
                } else {
                    normalCount++;
                }
            }
            if (page.getIsLastPage()) {
                next = null;
            } else {
                next = page.getNextPageRequest();
            }
        }

        // Only projects that had at least one repository in this run get a new repoCount; the
        // others keep their earlier value.
        for (Map.Entry<Integer,Integer> entry : repoCountsByProj.entrySet()) {
            int projId = entry.getKey().intValue();
            int repoCount = entry.getValue().intValue();
            AllReposQuery.ProjData projData = AllReposQuery.getProjData(Integer.valueOf(projId));
            if (projData != null) projData.repoCount = repoCount;
        }

        if (project == null) {
            // The stale count is taken before the removal below empties those entries from the
            // caches.
            int staleCount = invalidRepoIds.size();
            long took = System.currentTimeMillis() - start;
            String msg = "Control-Freak allRepos() found " + normalCount + " normal repos, " + personalCount + " personal repos, and " + staleCount + " stale repos. Took=" + took + "ms.";
            info(LOG, msg);

            // remove projects/repositories that no longer exist:
            AllReposQuery.NORMAL_REPOS.keySet().removeAll(invalidRepoIds);
            // The same leftover id set is removed from both repository maps, so a stale id is
            // dropped from whichever one held it.
            AllReposQuery.PERSONAL_REPOS.keySet().removeAll(invalidRepoIds);
            AllReposQuery.PROJ_DATA.keySet().removeAll(invalidProjIds);
        }
    }

    /**
     * The return value of getRepoData is discarded; allRepos calls this for the caching it
     * performs.
     */
    public static void cacheRepository(Repository r) {
        AllReposQuery.getRepoData(r);
    }

    public static void info(org.slf4j.Logger log, String msg) {
        log.info(msg);
    }

    public static void debug(org.slf4j.Logger log, String msg) {
        log.debug(msg);
    }
}
