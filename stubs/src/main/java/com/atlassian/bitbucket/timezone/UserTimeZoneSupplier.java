// Stand-in for the host's API.
package com.atlassian.bitbucket.timezone;

import java.time.ZoneId;

import javax.annotation.Nonnull;

public interface UserTimeZoneSupplier {

    /**
     * The current user's time zone, or the server's when the user has none.
     */
    @Nonnull
    ZoneId getTimeZone();
}
