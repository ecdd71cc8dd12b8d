// Stand-in for the host's API.
package com.atlassian.scheduler;

/**
 * One run of a scheduled job, handed to its JobRunner.
 */
public interface JobRunnerRequest {
}
