/*
 * Keeps process-wide caches of project and repository metadata and probes the cached repositories
 * for activity, either as a scheduled job or synchronously through query(). runJob decides whether
 * the repository list is stale (23 hours for an all-projects run, 20 minutes for one project),
 * reloads it with RepositoryUtil.allRepos under escalated permissions, and then calls doProbe.
 * doProbe picks the normal cache, the personal cache or both, and probeAll filters, orders and
 * batches one task per repository, running deep probes on a 12-thread pool and shallow ones
 * inline. Each probe row is stored as a ProbeHolder key in the caller's map when one is given.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectType;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.user.EscalatedSecurityContext;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.util.Operation;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.JobRunnerRequest;
import com.atlassian.scheduler.JobRunnerResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AllReposQuery implements JobRunner {

    private static final Logger LOG = LoggerFactory.getLogger(AllReposQuery.class);    

    public static volatile Throwable FAILURE = null;
    public static volatile boolean SCHEDULED = false;
    // Forever Cache
    public static final Map<Integer, ProjData> PROJ_DATA = new ConcurrentHashMap<>(256);
    /**
     * Repository caches keyed by repository id and split by project type; getRepoData(Repository)
     * creates and refreshes entries, and probeAll reads them to choose what to probe. Nothing here
     * removes entries.
     */
    public static volatile Map<Integer, RepoData> NORMAL_REPOS = new ConcurrentHashMap<>(16384);
    public static volatile Map<Integer, RepoData> PERSONAL_REPOS = new ConcurrentHashMap<>(16384);

    /**
     * Shared by every instance: the epoch-millisecond time of the last all-projects reload. The
     * initial 0 makes the first all-projects run count as stale.
     */
    private static volatile long lastAllLoad = 0l;

    /**
     * Per-project cache entry; lastLoad stays null until a project-scoped run reloads that
     * project, and runJob treats null as stale.
     */
    public static class ProjData {
        int projId;
        volatile Long lastLoad;
        volatile int repoCount;
        volatile String projKey;

        public ProjData(final int projId) {
            super();
            this.projId = projId;
        }        
    }    

    /**
     * computeIfAbsent creates the entry at most once per id, and the cached key is overwritten
     * whenever the project's current key differs.
     */
    public static ProjData getProjData(final Project p) {
        int projId = p.getId();
        ProjData pd = PROJ_DATA.computeIfAbsent(projId, ProjData::new);
        if ( !NullSafe.equals(pd.projKey, p.getKey())) {
            pd.projKey = p.getKey();
        }
        return pd;
    }

    /**
     * Cached repository facts; an existing entry is kept and its fields overwritten, so references
     * handed out earlier see later updates.
     */
    public static class RepoData {
        int repoId;
        volatile int projId;
        volatile String name;
        volatile boolean isFork;
        volatile boolean isPublic;

        public RepoData(final int repoId) {
            super();
            this.repoId = repoId;
        }
    }

    /**
     * Chooses the cache from the project type, reuses the existing entry or builds a new one,
     * copies fork, public, project id and name, and inserts only a new entry. A repository moved
     * to another project keeps its entry with the new projId, which probeAll filters on.
     */
    public static RepoData getRepoData(Repository r) {
        Project p = r.getProject();
        int projId = p.getId();
        int rId = r.getId();

        boolean isPersonal = p.getType() == ProjectType.PERSONAL;
        Map<Integer, RepoData> map = isPersonal ? PERSONAL_REPOS : NORMAL_REPOS;

        boolean wasInMapAlready = true;
        RepoData rd = map.get(rId);
        if (rd == null) {
            wasInMapAlready = false;
            rd = new RepoData(rId);
        }

        if ( rd.isFork != r.isFork()) {
            rd.isFork = r.isFork();
        }
        if ( rd.isPublic != r.isPublic()) {
            rd.isPublic = r.isPublic();
        }        
        if ( rd.projId != projId) {
            rd.projId = projId;
        }
        if ( !NullSafe.equals(r.getName(), rd.name)) {
            rd.name = r.getName();
        }        

        if (!wasInMapAlready) {
            map.put(rId, rd);
        }

        return rd;
    }

    private final RepositoryService repositoryService;
    private final SecurityService securityService;
    private final GitScm gitScm;
    private final PluginSettingsFactory pluginSettingsFactory;
    private final I18nService i18nService;
    private final int clusterNodePosition;
    private final Project project;

    /**
     * When true, doProbe is never asked for a deep probe, even right after a reload; query() sets
     * it whenever no project is given.
     */
    private boolean forceShallow = false;

    public AllReposQuery(final RepositoryService repositoryService,
        final SecurityService securityService, final GitScm gitScm,
        final PluginSettingsFactory pluginSettingsFactory,
        final I18nService i18nService, final int clusterNodePosition,
        final Project project, final boolean forceShallow) {
        super();
        this.repositoryService = repositoryService;
        this.securityService = securityService;
        this.gitScm = gitScm;
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.i18nService = i18nService;
        this.clusterNodePosition = clusterNodePosition;
        this.project = project;

        this.forceShallow = forceShallow;
    }

    /**
     * Checks the normal cache first, then the personal one; returns null when the id is in
     * neither.
     */
    public static RepoData getRepoData(Integer repoId) {
        RepoData repoData = NORMAL_REPOS.get(repoId);
        return repoData != null ? repoData : PERSONAL_REPOS.get(repoId);
    }

    public static ProjData getProjData(Integer projId) {
        return PROJ_DATA.get(projId);
    }

    /**
     * Runs one probe pass in the caller's thread and returns the collected rows. The map is
     * presized to all cached repositories, or to a quarter of the normal ones when a project is
     * given.
     */
    public static ConcurrentHashMap<ProbeHolder, Boolean> query(final RepositoryService repositoryService,
        final SecurityService securityService, final GitScm gitScm,
        final PluginSettingsFactory pluginSettingsFactory,
        final I18nService i18nService, final int clusterNodePosition,
        final Project p) {
        AllReposQuery arq = new AllReposQuery(repositoryService, securityService, gitScm, pluginSettingsFactory, i18nService, clusterNodePosition, p, p == null);

        ConcurrentHashMap<ProbeHolder, Boolean> map;
        if ( p != null ) {
            map = new ConcurrentHashMap<>(NORMAL_REPOS.size() / 4);
        } else {
            map = new ConcurrentHashMap<>(NORMAL_REPOS.size()+PERSONAL_REPOS.size());
        }

        // runJob does not read the request, so null is passed here.
        arq.runJob(null, map);

        return map;
    }

    @Override
    public JobRunnerResponse runJob(final JobRunnerRequest request) {
        RepositoryUtil.debug(LOG, "Control-Freak AllReposQuery.runJob() scheduled job running now.");           

        return runJob(request, null);
    }

    public JobRunnerResponse runJob(final JobRunnerRequest request, ConcurrentHashMap<ProbeHolder, Boolean> probes) {
        long now = System.currentTimeMillis();

        // With lastAllLoad still 0 this difference is about the whole epoch time, and a project
        // never loaded keeps MAX_VALUE below, so both count as stale.
        long sinceLastAllLoad = now - AllReposQuery.lastAllLoad;
        long sinceLastProjLoad = Long.MAX_VALUE;

        ProjData pd = null;
        if ( project != null ) {
            pd = AllReposQuery.getProjData(project);
            Long l = pd.lastLoad;
            if (l != null) {
                sinceLastProjLoad = now - l.longValue();
            }
        }

        // 20 minutes is 1,200,000 ms and 23 hours is 82,800,000 ms; a project loaded 15 minutes
        // ago (900,000 ms) is not reloaded, so its pass stays shallow.
        boolean twentyMinutesSinceLastProj = sinceLastProjLoad > 20 * 60 * 1000L;
        boolean oneDaysSinceAll =  sinceLastAllLoad > 23 * 60 * 60 * 1000L;

        // At most one of these is true: the all-projects threshold applies only without a project,
        // the project threshold only with one.
        boolean doAllProbe = oneDaysSinceAll && project == null;
        boolean doProjProbe = twentyMinutesSinceLastProj && project != null;
        // reload the repository list with escalated permissions
        if ( doAllProbe || doProjProbe ) {
            Set<Permission> perms = new HashSet<Permission>();
            perms.add(Permission.LICENSED_USER);
            perms.add(Permission.REPO_READ);

            EscalatedSecurityContext ctx = this.securityService.withPermissions(perms, "bit-booster.control-freak.AllReposQuery");

            Operation<Boolean, RuntimeException> op = () -> {
                RepositoryUtil.allRepos(this.repositoryService, project);
                return true;
            };
            ctx.call(op);

            // The time is taken after the reload returns, so the next threshold is measured from
            // its end.
            long newNow = System.currentTimeMillis();

            if ( doProjProbe ) {
                pd.lastLoad = newNow;
            } else {
                AllReposQuery.lastAllLoad = newNow;
            }
        }

        // A deep probe happens only right after a reload and only when not forced shallow; every
        // other pass is shallow.
        doProbe(probes, this.securityService, this.repositoryService, this.gitScm, this.i18nService, this.pluginSettingsFactory, project, !forceShallow && (doAllProbe || doProjProbe));

        return JobRunnerResponse.success();
    }   

    public void doProbe(ConcurrentHashMap<ProbeHolder, Boolean> probes, final SecurityService ss, final RepositoryService repositoryService,
        final GitScm gitScm, final I18nService i18nService,
        final PluginSettingsFactory psf, final Project p, final boolean doDeep) {
        // A null project probes both caches; a project probes only the cache matching its type,
        // and probeAll then narrows to that project's id.
        if ( p == null || p.getType() == ProjectType.NORMAL ) {
            probeAll(p, doDeep, NORMAL_REPOS, probes, ss, repositoryService, gitScm, i18nService, psf, this.clusterNodePosition);
        }
        if ( p == null || p.getType() == ProjectType.PERSONAL ) { 
            probeAll(p, doDeep, PERSONAL_REPOS, probes, ss, repositoryService, gitScm, i18nService, psf, this.clusterNodePosition);
        }
    }

    private static void probeAll(Project p, final boolean doDeep, Map<Integer, RepoData> map, ConcurrentHashMap<ProbeHolder, Boolean> probes, final SecurityService securityService, final RepositoryService repositoryService,
        final GitScm gitScm, final I18nService i18nService,
        final PluginSettingsFactory psf, final int nodePosition) {
        long start = System.currentTimeMillis();

        // Shallow passes get no pool, so invokeAll runs their tasks one by one in the calling
        // thread.
        ExecutorService exec = doDeep ? Executors.newFixedThreadPool(12) : null;

        try {
            Map<Integer, RepoData> actualToDo = new HashMap<>();

            if ( p == null ) {
                // The live cache is used directly here; the TreeMap below takes a snapshot of it.
                actualToDo = map;
            } else {
                for(Map.Entry<Integer, RepoData> entry : map.entrySet()) {
                    Integer repoId = entry.getKey();
                    RepoData repoData = entry.getValue();
                    int projId = repoData.projId;

                    if (projId == p.getId() ) {
                        actualToDo.put(repoId, repoData);
                    }
                }
            }

            // even cluster nodes walk the repositories in reverse id order
            TreeMap<Integer, RepoData> tm = new TreeMap<Integer, RepoData>();
            if (Numbers.isEven(nodePosition)) {
                tm = new TreeMap<Integer, RepoData>(Collections.reverseOrder());
            }

            // Copying into the TreeMap fixes the probe order by id: ascending on odd node
            // positions, descending on even ones, so nodes of different parity start from opposite
            // ends.
            tm.putAll(actualToDo);

            ConcurrentHashMap<Integer, Integer> probesInFlight = new ConcurrentHashMap<Integer, Integer>();

            List<Callable<Boolean>> callables = new ArrayList<Callable<Boolean>>(tm.size());

            for(Map.Entry<Integer, RepoData> entry : tm.entrySet()) {
                Integer repoId = entry.getKey();
                RepoData repoData = entry.getValue();
                // projId is read once when the task is built, so the task reports the project id
                // the repository had at that moment.
                int projId = repoData.projId;

                Callable<Boolean> c = () -> {
                    // A repository already being probed deeply is skipped. It is still reported,
                    // with an all-null probe row, so the result map lists it.
                    if ( doDeep ) {
                        boolean skip = probesInFlight.containsKey(repoId);

                        if ( skip ) {
                            if ( probes != null ) {
                                Object[] dummyHit = new Object[ControlFreakRepoActivityServlet.PROBE_ARRAY_SIZE];
                                probes.put(new ProbeHolder(repoId.intValue(), projId, dummyHit), Boolean.TRUE);
                            }

                            return Boolean.TRUE;
                        } else {
                            probesInFlight.put(repoId, repoId);
                        }
                    }
                    try {
                        Operation<Boolean, RuntimeException> op = () -> {
                            // The probe type follows doDeep; the returned row is stored only when
                            // the caller supplied a map.
                            Object[] hit = ControlFreakRepoActivityServlet.probeRepo(repoId, repositoryService, gitScm, i18nService, psf, doDeep ? ControlFreakRepoActivityServlet.ProbeType.DEEP : ControlFreakRepoActivityServlet.ProbeType.SHALLOW);

                            if ( probes != null ) {
                                probes.put(new ProbeHolder(repoId.intValue(), projId, hit), Boolean.TRUE);
                            }

                            return Boolean.TRUE;
                        };                        

                        Set<Permission> perms = new HashSet<Permission>();
                        perms.add(Permission.LICENSED_USER);
                        perms.add(Permission.REPO_READ);

                        // Each task runs its probe inside its own escalated context with
                        // LICENSED_USER and REPO_READ added.
                        EscalatedSecurityContext ctx = securityService.withPermissions(perms, "ControlFreakRepoActivityServlet");
                        return ctx.call(op);                        
                    } finally {
                        // The in-flight marker is cleared even when the probe throws.
                        probesInFlight.remove(repoId);
                    }
                };

                callables.add(c);

                // invokeAll always empties the list, so this loop runs once per batch and tasks
                // run in groups of 101; 250 repositories give batches of 101, 101 and 48.
                while(callables.size() > 100) {
                    invokeAll(exec, callables);
                }
            }

            // Runs the tasks left over after the last full batch.
            if (! callables.isEmpty()) {
                invokeAll(exec, callables);
            }
        } finally {
            if (exec != null) {
                // shutdownNow releases the pool's threads even when a batch throws.
                exec.shutdownNow();
            }

            long took = System.currentTimeMillis() - start;

            RepositoryUtil.debug(LOG, "Control-Freak probeAll() took "+took+"ms - p="+p+" deep="+doDeep);
        }
    }

    /**
     * With a pool, invokeAll waits for every task and the returned Futures are dropped, so a
     * failing probe is not reported; without a pool, tasks run in order and the first exception
     * stops the batch and propagates, wrapped in a RuntimeException when checked.
     */
    private static void invokeAll(ExecutorService executorService, Collection<Callable<Boolean>> callables) {
        try {
            if ( executorService != null ) {
                executorService.invokeAll(callables);
            } else {
                if ( callables != null ) {
                    
                    for(Callable<Boolean> callable : callables) {
                        try {
                            callable.call();
                        } catch(Exception e) {
                            if ( e instanceof InterruptedException ) {
                                throw (InterruptedException) e;
                            }
                            if ( e instanceof RuntimeException ) {
                                throw (RuntimeException) e;
                            }                        
                            throw new RuntimeException(e.getMessage(), e);
                        }
                    }
                }
            }
        } catch (InterruptedException ie) {
           // An interrupt ends the batch early and only restores the thread's interrupt flag, so
           // probeAll carries on with the next batch.
           Thread.currentThread().interrupt();
		} finally {
        	// Clearing in finally is what lets probeAll's batching loop end, even after a failure.
        	callables.clear();
        }
    }
}
