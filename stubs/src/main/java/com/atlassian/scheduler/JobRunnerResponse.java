// Stand-in for the host's API.
package com.atlassian.scheduler;

/**
 * How a run of a job ended.
 */
public final class JobRunnerResponse {
    private static final JobRunnerResponse SUCCESS = new JobRunnerResponse();

    private JobRunnerResponse() {
    }

    public static JobRunnerResponse success() {
        return SUCCESS;
    }

    @Override
    public String toString() {
        return "JobRunnerResponse{success}";
    }
}
