/*
 * Serves repository activity data over HTTP and schedules a daily all-repositories job on each
 * cluster node. A GET on a project page runs AllReposQuery.query for that project and returns up
 * to 300 readable repository probes as JSON. A GET on a repository page starts a rate-limited
 * FORCE probe and always answers with a fixed okay status. probeRepo runs two git rev-list
 * commands and fills a nine-slot array addressed by the index constants; getCachedActivityReading
 * reads these arrays back from the static cache and from global plugin settings, where successful
 * probes are stored. onStart schedules the job and launches a delayed one-off run, and onStop
 * removes the schedule.
 */
package com.lansavel.hook;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.cluster.ClusterNode;
import com.atlassian.bitbucket.cluster.ClusterService;
import com.atlassian.bitbucket.i18n.I18nService;
import com.atlassian.bitbucket.io.SingleLineOutputHandler;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.scm.git.GitScm;
import com.atlassian.bitbucket.scm.git.command.GitCommand;
import com.atlassian.bitbucket.scm.git.command.GitCommandExitHandler;
import com.atlassian.bitbucket.scm.git.command.GitScmCommandBuilder;
import com.atlassian.bitbucket.scm.git.command.revlist.GitRevListBuilder;
import com.atlassian.bitbucket.scm.git.command.revlist.GitRevListOrder;
import com.atlassian.bitbucket.server.ApplicationPropertiesService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;
import com.atlassian.scheduler.config.RunMode;
import com.atlassian.scheduler.config.Schedule;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported both as a service and as LifecycleAware, so the platform calls onStart and onStop on
 * this instance.
 */
@ExportAsService({ControlFreakRepoActivityServlet.class,  LifecycleAware.class})
@Named("ControlFreakRepoActivityServlet")
public class ControlFreakRepoActivityServlet extends HttpServlet implements LifecycleAware {
    private static final Logger LOG = LoggerFactory.getLogger(ControlFreakRepoActivityServlet.class);

    // Settings key prefix; the repository id is appended, so repository 42 is stored under
    // "cf.bit-booster.42".
    private static final String KEY = "cf.bit-booster.";

    // Latest stored probe array per repository id. It is static, so every instance and the static
    // probe methods share it, and it is filled only from a recent settings reading or after a
    // successful probe.
    private static final ConcurrentHashMap<Integer, Object[]> ACTIVITY_CACHE = new ConcurrentHashMap<>();
    // Wall-clock millis of the last FORCE or SUPER_FORCE probe per repository id, used to turn
    // away FORCE probes that come within two minutes of the previous one.
    private static final ConcurrentHashMap<Integer, Long> LAST_FORCE = new ConcurrentHashMap<>();

    @ComponentImport private final PluginSettingsFactory pluginSettingsFactory;
    @ComponentImport private final AuthenticationContext authenticationContext;
    @ComponentImport private final PermissionService permissionService;
    @ComponentImport private final ClusterService clusterService;
    @ComponentImport private final ProjectService projectService;
    @ComponentImport private final UserService userService;
    @ComponentImport private final RepositoryService repositoryService;
    @ComponentImport private final GitScm gitScm;
    @ComponentImport private final ApplicationPropertiesService propertiesService;
    @ComponentImport private final I18nService i18nService;
    @ComponentImport private final SchedulerService schedulerService;
    @ComponentImport private final SecurityService securityService;
    private final AllReposQuery allReposQuery;

    // One-based position of this node, computed once and used to stagger both the start-up run and
    // the cron time across nodes.
    private final int nodePosition;

    // Indexes into the probe result array.
    static final int LAST_ADMIN = 0;
    static final int AUTHOR_TIME = 1;
    static final int AUTHOR_EMAIL = 2;
    static final int AUTHOR_NAME = 3;
    static final int COMMITTER_TIME = 4;
    static final int COMMITTER_EMAIL = 5;
    static final int COMMITTER_NAME = 6;
    // Number of commits on all branches in the last 180 days, as returned by git rev-list --count.
    static final int LAST_180_DAYS_COUNT = 7;
    // Repository size as returned by RepositoryService.getSize.
    static final int REPO_SIZE = 8;
    // Length of every probe array, one slot per index above.
    static final int PROBE_ARRAY_SIZE = 9;

    static final long ONE_HOUR_MILLIS = 60 * 60 * 1000L;
    static final long TWO_MINUTES_MILLIS = 120 * 1000L;

    // Counts nodes in the iteration order of the node set until the current node id matches, so a
    // node met third yields 3. If no id matches, the loop runs to the end and the result is the
    // number of nodes.
    public static int nodePosition(ClusterService clusterService) {
        int position = 0;
        Set<ClusterNode> set = clusterService.getInformation().getNodes();
        final String currentId = clusterService.getNodeId();
        for (ClusterNode node : set) {
            position += 1;
            if (currentId.equals(node.getId())) {
                break;
            }
        }
        return position;
    }

    @Inject
    public ControlFreakRepoActivityServlet(PluginSettingsFactory pluginSettingsFactory,
                                           AuthenticationContext authenticationContext,
                                           PermissionService permissionService,
                                           ProjectService projectService,
                                           RepositoryService repositoryService,
                                           GitScm gitScm,
                                           ApplicationPropertiesService propertiesService,
                                           UserService userService,
                                           ClusterService clusterService,
                                           I18nService i18nService,
                                           SchedulerService schedulerService,
                                           SecurityService securityService,
                                           ExecutorService atlassianExecutorService
    ) {
        // Assigned first because the AllReposQuery built below reads this.nodePosition.
        this.nodePosition = nodePosition(clusterService);
        this.pluginSettingsFactory = pluginSettingsFactory;
        this.authenticationContext = authenticationContext;
        this.permissionService = permissionService;
        this.projectService = projectService;
        this.repositoryService = repositoryService;
        this.gitScm = gitScm;
        this.propertiesService = propertiesService;
        this.userService = userService;
        this.clusterService = clusterService;
        this.i18nService = i18nService;
        this.schedulerService = schedulerService;
        this.securityService = securityService;

        // This object is registered as the scheduled job runner in onStart and is also run once by
        // the start-up thread.
        this.allReposQuery = new AllReposQuery(repositoryService, securityService,
                gitScm, pluginSettingsFactory,
                i18nService, this.nodePosition, null, false);
    }

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {

        // Used only for the repository-page permission check; the project branch calls the
        // overload without a user.
        final ApplicationUser currentUser = authenticationContext.getCurrentUser();

        // Trace: "/projects/ABC/repos/web/x" is cut after "/projects/" to "ABC/repos/web/x",
        // giving proj "ABC". A path with neither marker keeps its full text, so a leading slash
        // leaves proj empty.
        final String pathOrig = req.getPathInfo() != null ? req.getPathInfo() : "";
        String path = pathOrig;

        int index = path.indexOf("/projects/");
        boolean isUser = false;
        if (index < 0) {
            index = path.indexOf("/users/");
            isUser = (index >= 0);
        }
        if (index >= 0) {
            if (isUser) {
                path = path.substring(index + "/users/".length());
            } else {
                path = path.substring(index + "/projects/".length());
            }
        }
        String proj = path;

        index = path.indexOf("/");
        if (index >= 0) {
            proj = path.substring(0, index);
        }
        proj = proj.trim();

        // A project page has "/projects/" but no "/repos/"; every other path falls through to the
        // repository branch.
        final boolean isProjectPage = (pathOrig.contains("/projects/") && ! pathOrig.contains("/repos/")); // Do this eval once.
        if (isProjectPage) {
            Project p = projectService.getByKey(proj);

            ConcurrentHashMap<ProbeHolder, Boolean> map = AllReposQuery.query(repositoryService, securityService,
                    gitScm, pluginSettingsFactory, i18nService, nodePosition, p);

            List<ProbeHolder> probes = new ArrayList<>(map.keySet());
            probes.addAll(map.keySet());

            // Sorting before the loop makes the 300-entry cut keep the alphabetically first
            // repositories; the TreeMap then orders the output by "projKey/slug" and merges
            // entries that share a key.
            Collections.sort(probes, ProbeHolder.BY_REPO_ALPHANUMERIC);

            Map<String, Map<String, Object>> probes300 = new TreeMap<>();
            for (ProbeHolder ph : probes) {
                // Checked for each repository through the current authentication context, so
                // repositories the caller cannot read are left out of the JSON.
                boolean canRead = permissionService.hasRepositoryPermission(ph.repoId, Permission.REPO_READ);
                if (canRead) {
                    final String projKey = ph.getProjKey();
                    final Map<String, Object> m = ph.toJsonMap();
                    probes300.put(projKey + "/" + ph.getRepoSlug(), m);
                }
                // Checked after every repository, so the map never holds more than 300 entries.
                if (probes300.size() >= 300) {
                    break; // Crude limit of 300 max at one time send back to UI.
                }
            }

            Map<String, Object> m = new LinkedHashMap<>();
            m.put("status", "okay");
            m.put("probes", probes300);
            String json = Java2Json.format(true, m);

            res.setContentType("application/json;charset=utf-8");
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            OutputStream out = res.getOutputStream();
            out.write(bytes);
            out.flush();
            out.close();
            res.flushBuffer();
            return;
        }

        // Trace: "ABC/repos/web/x" becomes "web/x" and repo becomes "web". A path with no slash
        // after the slug, such as "ABC/repos/web", skips the probe.
        index = path.indexOf("/repos/");
        if (index >= 0) {
            path = path.substring(index + "/repos/".length());
            index = path.indexOf("/");
            if (index >= 0) {
                String repo = path.substring(0, index);
                repo = repo.trim();
                if (! "".equals(proj) && ! "".equals(repo)) {
                    if (isUser) {
                        // Personal projects are keyed by "~" plus the upper-cased user slug, so
                        // "u1" becomes "~U1".
                        proj = "~" + proj.toUpperCase(Locale.ENGLISH);
                    }
                    Repository r = repositoryService.getBySlug(proj, repo);
                    boolean canRead = permissionService.hasRepositoryPermission(currentUser, r, Permission.REPO_READ);
                    if (canRead) {
                        // The returned array is discarded. FORCE skips the cache, and inside the
                        // two-minute window no git command runs at all; the response is the same
                        // either way.
                        ControlFreakRepoActivityServlet.probeRepo(r.getId(),
                                repositoryService,
                                gitScm,
                                i18nService,
                                pluginSettingsFactory,
                                ControlFreakRepoActivityServlet.ProbeType.FORCE);
                    }
                }
            }
        }

        // Fixed reply, sent whether or not a probe ran.
        res.setContentType("application/json;charset=utf-8");
        byte[] bytes = "{\"status\":\"okay\"}".getBytes(StandardCharsets.UTF_8);
        OutputStream out = res.getOutputStream();
        out.write(bytes);
        out.flush();
        out.close();
        res.flushBuffer();
    }

    // Looks first in memory and then in the settings JSON. A recent settings reading also
    // refreshes memory. With returnStaleHit, an old settings reading is returned instead of null.
    // Only DEEP and SHALLOW are accepted, because isRecent throws for the other types.
    public static Object[] getCachedActivityReading(Long now,
                                                    Integer repoId,
                                                    PluginSettings pluginSettings,
                                                    ProbeType probeType,
                                                    boolean returnStaleHit) {
        Object[] hit = ACTIVITY_CACHE.get(repoId);
        if (hit != null && isRecent(now, hit, probeType)) { // checking cache
            return hit;
        }

        // Discards the stale memory entry, so a stale result can only come from settings.
        hit = null;
        String settingsKey = KEY + repoId;
        String json = (String) pluginSettings.get(settingsKey);
        if (json != null && ! json.isEmpty()) {
            List<Object> hitList = Java2Json.parseToList(json);
            if (! hitList.isEmpty()) {
                hit = hitList.toArray(new Object[hitList.size()]);
                if (isRecent(now, hit, probeType)) {
                    ACTIVITY_CACHE.put(repoId, hit); // cache update
                    return hit;
                }
            }
        }

        return returnStaleHit ? hit : null;
    }

    // DEEP accepts a reading whose LAST_ADMIN is within one hour, and SHALLOW accepts one within
    // 24 hours. A reading taken 90 minutes ago is recent for SHALLOW but not for DEEP. A null
    // LAST_ADMIN is never recent.
    private static boolean isRecent(Long now, Object[] hit, ProbeType probeType) {
        boolean isRecent;
        Long lastAdmin = (Long) hit[LAST_ADMIN];
        switch (probeType) {
            case DEEP:
                isRecent = (lastAdmin != null && (now - lastAdmin) <= ONE_HOUR_MILLIS);
                break;
            case SHALLOW:
                isRecent = (lastAdmin != null && (now - lastAdmin) <= (ONE_HOUR_MILLIS * 24));
                break;
            default:
                throw new IllegalArgumentException("Invalid probeType = " + probeType);
        }
        return isRecent;
    }

    // SHALLOW and DEEP consult stored readings first, FORCE probes at most once every two minutes
    // per repository, and SUPER_FORCE always probes.
    enum ProbeType {
        SHALLOW, DEEP, FORCE, SUPER_FORCE
    }

    // Returns null when a FORCE probe is turned away, a cached or empty array for SHALLOW, and
    // otherwise a fresh probe array that is stored only when both git commands succeed.
    public static Object[] probeRepo(Integer repoId,
                                     RepositoryService repositoryService,
                                     GitScm gitScm,
                                     I18nService i18nService,
                                     PluginSettingsFactory psf,
                                     ProbeType probeType) {
        final PluginSettings pluginSettings = psf.createGlobalSettings();
        final long now = System.currentTimeMillis();

        Object[] hit = null;

        // Records the time so that a FORCE probe coming soon after is turned away, then always
        // goes on to probe.
        if (probeType == ProbeType.SUPER_FORCE) {
            LAST_FORCE.put(repoId, now);
        } else if (probeType == ProbeType.FORCE) {
            // If the last force was at t, a FORCE at t+90s returns null, while one at t+3min
            // records the new time and probes.
            Long lastForce = LAST_FORCE.get(repoId);
            if (lastForce != null) {
                long elapsed = now - lastForce;
                if (elapsed <= TWO_MINUTES_MILLIS) {
                    return null;
                }
            }
            LAST_FORCE.put(repoId, now);
        } else { // Other values for probeType? Check cache.
            // Asks for a stale reading too, so that a DEEP probe still has the previous array when
            // it goes on to probe.
            hit = getCachedActivityReading(now, repoId, pluginSettings, probeType, true);
            if (hit != null) { // Do we have a previous hit (avoiding another real git probe)?
                // SHALLOW returns any stored reading, even an old one. DEEP returns only a reading
                // under an hour old and otherwise falls through to a real probe.
                if (isRecent(now, hit, probeType) || probeType == ProbeType.SHALLOW) {
                    return hit;
                }
            } else if (probeType == ProbeType.SHALLOW) {
                // Never probed before and no cache entry.
                return new Object[PROBE_ARRAY_SIZE]; // Empty
            }
        }

        // FORCE, SUPER_FORCE and a DEEP probe with no stored reading start from an empty array, so
        // the LAST_ADMIN copy below is null for them.
        if (hit == null) {
            hit = new Object[PROBE_ARRAY_SIZE];
        }

        Repository r = repositoryService.getById(repoId);
        final String settingsKey = KEY + repoId;

        // ------------------ THIS CODE STILL RUNS ON A REAL ACTIVITY PROBE -------------------

        final Object[] probeResult = new Object[PROBE_ARRAY_SIZE]; // We return this; if it has data, we store it in settings and in cache.


        // The probe starts from a new array, so only LAST_ADMIN is carried over from the earlier
        // reading.
        probeResult[REPO_SIZE] = repositoryService.getSize(r);

        // Count commits on all branches in the last 180 days.
        GitScmCommandBuilder cb = gitScm.getCommandBuilderFactory().
                builder(r).
                command("rev-list");
        // Together these build "git rev-list --branches --count --since=...", which prints a
        // single count line.
        cb.argument("--branches");
        cb.argument("--count");
        cb.argument("--since='180 days ago'");

        // One-element array so the anonymous handler can report an error to this method; a
        // non-null value stops the result from being stored.
        final String[] error = new String[1];
        GitCommandExitHandler errHandler = new GitCommandExitHandler(i18nService, r) {
            @Override
            public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
                stdErr = stdErr != null ? stdErr.trim(): "";
                error[0] = "Err: 'git rev-list': " + exitCode + " - " + stdErr;
            }
        };
        cb.exitHandler(errHandler);
        // The single output line is trimmed and converted with Numbers.toLong into
        // LAST_180_DAYS_COUNT.
        GitCommand<String> cmd = cb.build(new SingleLineOutputHandler()); // These do get data out for Small Stuff like Longs.
        String s = cmd.synchronous().call();
        s = s != null ? s.trim() : "";
        Long last180DaysCount = Numbers.toLong(s);
        probeResult[LAST_180_DAYS_COUNT] = last180DaysCount;



        GitRevListBuilder revlist = gitScm.getCommandBuilderFactory().
                builder(r).
                revList();
        // Newest commit across branches, tags excluded, ordered by date and limited to one. The
        // format prints two lines: author time, email and "a=<name", then committer time, email
        // and "c=<name".
        revlist.branches(true);
        revlist.tags(false);
        revlist.order(GitRevListOrder.DATE);
        revlist.format("%at %ae a=<%an%n%ct %ce c=<%cn");
        revlist.limit(1);

        // Kept apart from error so that a failure of either command is seen in the store check.
        final String[] revError = new String[1];
        GitCommandExitHandler revErrHandler = new GitCommandExitHandler(i18nService, r) {
            @Override
            public void onError(String command, int exitCode, String stdErr, Throwable thrown) {
                stdErr = stdErr != null ? stdErr.trim(): "";
                revError[0] = "Err: 'git rev-list': " + exitCode + " - " + stdErr;
            }
        };
        revlist.exitHandler(revErrHandler);
        GitCommand<String> revCmd = revlist.build(new MyStringOutputHandler());  // rev-list --format    returns multiple lines by design.


        // Carries the old LAST_ADMIN forward; the switch below then overwrites it.
        probeResult[LAST_ADMIN] = hit[LAST_ADMIN]; // Copy of the previous value, or null

        // We set the last-Admin time prior to our rev-list call, which usually COMPLETES!
        long newNow = System.currentTimeMillis(); // =~ now plus a moment
        // The cases fall through to one assignment. SHALLOW always returns earlier, so every probe
        // that gets here sets LAST_ADMIN to newNow.
        switch (probeType) {
            case DEEP:
            case FORCE:
            case SUPER_FORCE:
                probeResult[LAST_ADMIN] = newNow;
            default:
                break;
        }



        // Runs synchronously; rev-list also prints a "commit <hash>" header line, which
        // parseRawActivity skips.
        String revOutput = revCmd.synchronous().call();
        revOutput = revOutput != null ? revOutput.trim() : "";
        parseRawActivity(revOutput, probeResult);


        String jsonResult = Java2Json.format(probeResult);

        // Persisted to memory and settings only when an author time was parsed or the 180-day
        // count is positive, and neither git command failed. Otherwise the array is returned but
        // not stored.
        final boolean sawActivity = (probeResult[LAST_180_DAYS_COUNT] != null && ((Long) probeResult[LAST_180_DAYS_COUNT]) > 0);
        if ((probeResult[AUTHOR_TIME] != null || sawActivity) && error[0] == null && revError[0] == null) {
            // Stored under r.getId() in memory, and as JSON under the same settings key that
            // getCachedActivityReading reads.
            ACTIVITY_CACHE.put(r.getId(), probeResult);
            pluginSettings.put(settingsKey, jsonResult);
        }

        return probeResult;
    }

    // Takes the last line with the "a=<" prefix as the author and the last with "c=<" as the
    // committer. Times are git's Unix seconds, while LAST_ADMIN holds millis. When no line
    // matches, the author slots get -1 and empty strings.
    private static void parseRawActivity(String s, Object[] holder) {
        // FYI: We are parsing a String like this: ==> "1477985712 user@example.com a=<Jane Doe>\n1477985712 user@example.com c=<Sam Roe>\n"
        Long authorTime = -1L;
        String authorEmail = "";
        String authorName = "";
        Long commitTime = -1L;
        String commitEmail = "";
        String commitName = "";

        for (String line : Strings.intoLines(s)) {
            line = line.trim();
            // Skips blank lines and the "commit" header lines that rev-list adds.
            if ("".equals(line) || line.startsWith("commit")) {
                continue;
            }

            Long time = -1L;
            String email = "";
            String name = "";
            int i = line.indexOf(" ");
            // A line with no space keeps time -1 and an empty name, so it matches neither prefix
            // and is ignored. The same happens when only one space separates the fields.
            if (i > 0) {
                time = Numbers.toLong(line.substring(0, i));
                line = line.substring(i).trim();

                i = line.indexOf(" ");
                if (i > 0) {
                    email = line.substring(0, i).trim();
                    name = line.substring(i + 1).trim();
                }
            }

            // Only the first three characters are stripped; the name keeps whatever follows "a=<".
            if (name.startsWith("a=<")) {
                name = name.substring(3).trim();
                authorName = name;
                authorEmail = email;
                authorTime = time;
            } else if (name.startsWith("c=<")) {
                name = name.substring(3).trim();
                commitName = name;
                commitEmail = email;
                commitTime = time;
            }
        }

        holder[AUTHOR_TIME] = authorTime;
        holder[AUTHOR_EMAIL] = authorEmail;
        holder[AUTHOR_NAME] = authorName;

        // A committer value equal to the author's leaves its slot null, so for a commit by one
        // person only the author slots are filled.
        if (! authorTime.equals(commitTime)) {
            holder[COMMITTER_TIME] = commitTime;
        }
        if (! authorEmail.equals(commitEmail)) {
            holder[COMMITTER_EMAIL] = commitEmail;
        }
        if (! authorName.equals(commitName)) {
            holder[COMMITTER_NAME] = commitName;
        }
    }

    // Starts a background thread that sleeps and then runs the query once. It then registers the
    // runner and schedules a daily cron job for this node.
    @Override
    public void onStart() {
        // Stagger the initial run by cluster node position, so nodes do not all run it at the same time.
        Runnable runnable = new Runnable() {
            public void run() {
                // ONE_HOUR_MILLIS/5 is 12 minutes, so node 1 waits 3 minutes, node 2 waits 15 and
                // node 3 waits 27.
                Long delay = ((ONE_HOUR_MILLIS / 5) * (nodePosition - 1)) + 180_000L;
                try {
                    Thread.sleep(delay);
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag; the job still runs at once instead of being
                    // skipped.
                    Thread.currentThread().interrupt();
                }
                allReposQuery.runJob(null);
            }
        };
        new Thread(runnable).start();


        final JobId jobId = JobId.of("com.bit-booster.bb:hooks:AllReposQueryJob");
        final JobRunnerKey runnerKey = JobRunnerKey.of("com.bit-booster.bb:hooks:AllReposQueryRunner");

        // The runner must be registered under runnerKey before a job config that names it is
        // scheduled.
        schedulerService.registerJobRunner(runnerKey, allReposQuery);

        // Node 1 runs at 01:04:33, node 4 at 01:49:33 and node 5 at 02:04:33.
        int hour = 1 + (nodePosition - 1) / 4;
        int minutes = ((nodePosition - 1) % 4) * 15 + 4;

        // Cron fields: seconds, minutes, hours, day-of-month, month, day-of-week.
        // Four nodes share each hour, 15 minutes apart.

        String hourStr = "" + hour;
        String minutesStr = "" + minutes;
        String seconds = "33";
        // With day-of-month "?" and month and day-of-week "*", node 1 gets "33 4 1 ? * * ", which
        // fires once every day.
        String cronStr = (seconds + " " + minutesStr + " " + hourStr + " ? * * ");

        // RUN_LOCALLY makes each node run its own job at its own staggered time.
        final JobConfig jc = JobConfig.forJobRunnerKey(runnerKey)
                .withRunMode(RunMode.RUN_LOCALLY)
                .withSchedule(Schedule.forCronExpression(cronStr));

        try {
            RepositoryUtil.info(LOG, "Control-Freak AllReposQuery.runJob() scheduled here on node=" + nodePosition +
                    " with cron: [" + cronStr + "]");
            schedulerService.scheduleJob(jobId, jc);
            // SCHEDULED is set only after scheduleJob returns. On failure the exception is stored
            // in FAILURE and rethrown, which ends onStart.
            AllReposQuery.SCHEDULED = true;
        } catch (SchedulerServiceException sse) {
            System.out.println(sse);
            sse.printStackTrace(System.out);
            AllReposQuery.FAILURE = sse;
            throw new RuntimeException(sse);
        }
    }

    // Uses the same job id and runner key as onStart, and unschedules the job before unregistering
    // its runner.
    public void onStop() {
        final JobId jobId = JobId.of("com.bit-booster.bb:hooks:AllReposQueryJob");
        final JobRunnerKey runnerKey = JobRunnerKey.of("com.bit-booster.bb:hooks:AllReposQueryRunner");
        schedulerService.unscheduleJob(jobId);
        schedulerService.unregisterJobRunner(runnerKey);
        RepositoryUtil.info(LOG, "Control-Freak AllReposQuery.runJob() unscheduled/stopped because plugin stopped.");
    }
}
