// Stand-in for the host's API.
package com.atlassian.scheduler;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Runs the jobs scheduled under the key it is registered with.
 */
public interface JobRunner {

    @Nullable
    JobRunnerResponse runJob(@Nonnull JobRunnerRequest request);
}
