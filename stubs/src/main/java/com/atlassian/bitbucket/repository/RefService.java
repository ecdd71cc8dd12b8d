// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface RefService {

    @Nonnull
    Page<Branch> getBranches(@Nonnull RepositoryBranchesRequest request, @Nonnull PageRequest pageRequest);

    @Nonnull
    Page<Tag> getTags(@Nonnull RepositoryTagsRequest request, @Nonnull PageRequest pageRequest);

    /**
     * Null when the repository has no such ref.
     */
    @Nullable
    Ref resolveRef(@Nonnull ResolveRefRequest request);
}
