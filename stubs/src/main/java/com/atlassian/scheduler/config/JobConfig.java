// Stand-in for the host's API.
package com.atlassian.scheduler.config;

import java.util.Objects;

import javax.annotation.Nullable;

/**
 * Which runner runs a job, how, and when. Each with... call gives a new config.
 */
public final class JobConfig {
    private final JobRunnerKey jobRunnerKey;
    private final RunMode runMode;
    private final Schedule schedule;

    private JobConfig(JobRunnerKey jobRunnerKey, RunMode runMode, @Nullable Schedule schedule) {
        this.jobRunnerKey = Objects.requireNonNull(jobRunnerKey, "jobRunnerKey");
        this.runMode = Objects.requireNonNull(runMode, "runMode");
        this.schedule = schedule;
    }

    public static JobConfig forJobRunnerKey(JobRunnerKey jobRunnerKey) {
        return new JobConfig(jobRunnerKey, RunMode.RUN_ONCE_PER_CLUSTER, null);
    }

    public JobConfig withRunMode(RunMode runMode) {
        return new JobConfig(jobRunnerKey, runMode, schedule);
    }

    public JobConfig withSchedule(Schedule schedule) {
        return new JobConfig(jobRunnerKey, runMode, Objects.requireNonNull(schedule, "schedule"));
    }

    public JobRunnerKey getJobRunnerKey() {
        return jobRunnerKey;
    }

    /**
     * The schedule, or null when none was given.
     */
    @Nullable
    public Schedule getSchedule() {
        return schedule;
    }
}
