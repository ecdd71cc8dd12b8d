// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PullRequestService {

    /**
     * Null when the repository has no pull request with this id.
     */
    @Nullable
    PullRequest getById(int repositoryId, long pullRequestId);

    @Nonnull
    Page<PullRequest> search(@Nonnull PullRequestSearchRequest request, @Nonnull PageRequest pageRequest);
}
