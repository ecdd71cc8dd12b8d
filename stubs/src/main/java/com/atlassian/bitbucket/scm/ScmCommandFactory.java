// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.commit.CommitCallback;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import javax.annotation.Nonnull;

/**
 * Ready-made commands for one repository.
 */
public interface ScmCommandFactory {

    /**
     * Streams the commits, newest first, to the callback.
     */
    @Nonnull
    Command<Void> commits(@Nonnull CommitsCommandParameters parameters, @Nonnull CommitCallback callback);

    /**
     * One page of the commits, newest first.
     */
    @Nonnull
    Command<Page<Commit>> commits(@Nonnull CommitsCommandParameters parameters, @Nonnull PageRequest pageRequest);
}
