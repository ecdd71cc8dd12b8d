// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.Repository;

import javax.annotation.Nonnull;

/**
 * The source or target branch of a pull request, with its repository.
 */
public interface PullRequestRef extends Ref {

    @Nonnull
    Repository getRepository();
}
