// Stand-in for the host's API.
package com.atlassian.bitbucket.project;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface ProjectService {

    /**
     * Null when no project has the key.
     *
     * @throws com.atlassian.bitbucket.AuthorisationException when the current user may not see it
     */
    @Nullable
    Project getByKey(@Nonnull String key);
}
