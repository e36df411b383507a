// Stand-in host: runs each scheduled job daily at the second, minute and hour of its cron expression.
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.SchedulerServiceException;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class Scheduler implements SchedulerService {

    public final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    public final Map<JobId, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "host-scheduler");
        t.setDaemon(true);
        return t;
    });

    public void registerJobRunner(JobRunnerKey key, JobRunner runner) {
        runners.put(key, runner);
    }

    public void unregisterJobRunner(JobRunnerKey key) {
        runners.remove(key);
    }

    public void scheduleJob(JobId jobId, JobConfig config) throws SchedulerServiceException {
        // Only the seconds, minutes and hours fields are read, each as a plain number, and the job
        // then repeats every 24 hours; the Atlassian scheduler honours the whole cron expression.
        String[] f = config.getSchedule().getCronExpression().trim().split("\\s+");
        LocalTime at;
        try {
            at = LocalTime.of(Integer.parseInt(f[2]), Integer.parseInt(f[1]), Integer.parseInt(f[0]));
        } catch (RuntimeException e) {
            throw new SchedulerServiceException("Cannot schedule cron expression " + config.getSchedule().getCronExpression());
        }
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.toLocalDate().atTime(at);
        if (!next.isAfter(now)) {
            next = next.plusDays(1);
        }
        JobRunnerKey key = config.getJobRunnerKey();
        unscheduleJob(jobId);
        jobs.put(jobId, timer.scheduleAtFixedRate(() -> {
            JobRunner runner = runners.get(key);
            if (runner != null) {
                // The runner gets null here instead of the JobRunnerRequest that the Atlassian
                // scheduler passes.
                runner.runJob(null);
            }
        }, Duration.between(now, next).toMillis(), TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS));
    }

    public void unscheduleJob(JobId jobId) {
        ScheduledFuture<?> f = jobs.remove(jobId);
        if (f != null) {
            f.cancel(false);
        }
    }
}
