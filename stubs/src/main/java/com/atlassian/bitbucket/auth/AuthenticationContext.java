// Stand-in for the host's API.
package com.atlassian.bitbucket.auth;

import com.atlassian.bitbucket.user.ApplicationUser;

import javax.annotation.Nullable;

public interface AuthenticationContext {

    /**
     * Null for anonymous requests.
     */
    @Nullable
    ApplicationUser getCurrentUser();

    boolean isAuthenticated();
}
