// Stand-in for the host's API.
package com.atlassian.bitbucket.user;

import javax.annotation.Nonnull;

/**
 * A user of the host. getName() is the login name.
 */
public interface ApplicationUser extends Person {

    int getId();

    @Nonnull
    String getSlug();

    @Nonnull
    String getDisplayName();
}
