// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

import java.util.Date;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PullRequest {

    /**
     * Unique within the target repository.
     */
    long getId();

    @Nonnull
    String getTitle();

    @Nullable
    String getDescription();

    @Nonnull
    PullRequestState getState();

    @Nonnull
    PullRequestParticipant getAuthor();

    @Nonnull
    Set<PullRequestParticipant> getReviewers();

    @Nonnull
    PullRequestRef getFromRef();

    @Nonnull
    PullRequestRef getToRef();

    @Nonnull
    Date getCreatedDate();

    @Nonnull
    Date getUpdatedDate();
}
