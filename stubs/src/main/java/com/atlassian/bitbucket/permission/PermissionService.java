// Stand-in for the host's API.
package com.atlassian.bitbucket.permission;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PermissionService {

    /**
     * A null user (anonymous) has no global permission.
     */
    boolean hasGlobalPermission(@Nullable ApplicationUser user, @Nonnull Permission permission);

    boolean hasProjectPermission(@Nullable ApplicationUser user, @Nonnull Project project, @Nonnull Permission permission);

    boolean hasRepositoryPermission(@Nullable ApplicationUser user, @Nonnull Repository repository,
                                    @Nonnull Permission permission);

    /**
     * Whether the current user may see the repository.
     */
    boolean isRepositoryAccessible(@Nonnull Repository repository);

    /**
     * Whether the repository with this id exists and the current user may see it.
     */
    boolean isRepositoryAccessible(int repositoryId);
}
