// Stand-in for the host's API.
package com.atlassian.bitbucket.user;

import com.atlassian.bitbucket.permission.Permission;

import javax.annotation.Nonnull;

public interface SecurityService {

    /**
     * A context that grants the permission, whoever the current user is, for the reason given.
     */
    @Nonnull
    EscalatedSecurityContext withPermission(@Nonnull Permission permission, @Nonnull String reason);
}
