// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RepositoryService {

    /**
     * The repositories the current user may see.
     */
    @Nonnull
    Page<Repository> findAll(@Nonnull PageRequest pageRequest);

    @Nonnull
    Page<Repository> findByProjectKey(@Nonnull String projectKey, @Nonnull PageRequest pageRequest);

    @Nullable
    Repository getById(int id);

    @Nullable
    Repository getBySlug(@Nonnull String projectKey, @Nonnull String slug);

    /**
     * True when the repository has no refs.
     */
    boolean isEmpty(@Nonnull Repository repository);

    @Nonnull
    Page<Repository> search(@Nonnull RepositorySearchRequest request, @Nonnull PageRequest pageRequest);
}
