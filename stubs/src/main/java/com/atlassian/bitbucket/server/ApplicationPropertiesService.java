// Stand-in for the host's API.
package com.atlassian.bitbucket.server;

import javax.annotation.Nonnull;

public interface ApplicationPropertiesService {

    /**
     * The name this server instance shows.
     */
    @Nonnull
    String getDisplayName();
}
