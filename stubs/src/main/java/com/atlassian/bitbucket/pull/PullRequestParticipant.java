// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.user.ApplicationUser;

import javax.annotation.Nonnull;

public interface PullRequestParticipant {

    @Nonnull
    ApplicationUser getUser();

    boolean isApproved();
}
