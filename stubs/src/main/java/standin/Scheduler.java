// Stand-in host: the scheduler; runs each run-once job on a timer with its registered job runner.
package standin;

import com.atlassian.scheduler.JobRunner;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.JobRunnerKey;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Scheduler implements SchedulerService {
    private static final Logger log = LoggerFactory.getLogger(Scheduler.class);

    private final Map<JobRunnerKey, JobRunner> runners = new ConcurrentHashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();

    @Override
    public void registerJobRunner(JobRunnerKey jobRunnerKey, JobRunner jobRunner) {
        runners.put(jobRunnerKey, jobRunner);
    }

    @Override
    public void unregisterJobRunner(JobRunnerKey jobRunnerKey) {
        runners.remove(jobRunnerKey);
    }

    /**
     * Runs a job just once and leaves earlier jobs of the same ID queued; the real
     * SchedulerService repeats cron and interval schedules and replaces a job rescheduled under
     * its ID.
     */
    @Override
    public void scheduleJob(JobId jobId, JobConfig jobConfig) {
        long delay = jobConfig.getSchedule() == null ? 0
                : Math.max(0, jobConfig.getSchedule().getRunOnceDate().getTime() - System.currentTimeMillis());
        timer.schedule(() -> {
            JobRunner runner = runners.get(jobConfig.getJobRunnerKey());
            if (runner == null) {
                log.warn("No job runner for {}", jobId);
                return;
            }
            try {
                log.info("Job {} ended: {}", jobId, runner.runJob(new com.atlassian.scheduler.JobRunnerRequest() { }));
            } catch (RuntimeException e) {
                log.error("Job {} failed", jobId, e);
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    void stop() {
        timer.shutdownNow();
    }
}
