// Stand-in for the host's API.
package com.atlassian.bitbucket.timezone;

import java.time.ZoneId;

import javax.annotation.Nonnull;

public interface TimeZoneService {

    /**
     * The server's time zone.
     */
    @Nonnull
    ZoneId getTimeZone();
}
