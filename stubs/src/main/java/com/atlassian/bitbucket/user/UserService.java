// Stand-in for the host's API.
package com.atlassian.bitbucket.user;

import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface UserService {

    /**
     * The users with these ids; unknown ids are left out.
     */
    @Nonnull
    Set<ApplicationUser> getUsersById(@Nonnull Set<Integer> ids);

    /**
     * As getUsersById(ids), leaving out deactivated users when activeOnly is true.
     */
    @Nonnull
    Set<ApplicationUser> getUsersById(@Nonnull Set<Integer> ids, boolean activeOnly);

    /**
     * The user whose login name or e-mail address is the value, or null.
     */
    @Nullable
    ApplicationUser findUserByNameOrEmail(@Nonnull String value);

    @Nullable
    ApplicationUser getUserBySlug(@Nonnull String slug);
}
