// Stand-in for the host's API.
package com.atlassian.scheduler.config;

import java.util.Date;
import java.util.Objects;

/**
 * When a job runs.
 */
public final class Schedule {
    private final Date runOnceDate;

    private Schedule(Date runOnceDate) {
        this.runOnceDate = runOnceDate;
    }

    /**
     * Runs once, at the given time.
     */
    public static Schedule runOnce(Date runTime) {
        return new Schedule(new Date(Objects.requireNonNull(runTime, "runTime").getTime()));
    }

    public Date getRunOnceDate() {
        return new Date(runOnceDate.getTime());
    }
}
