// Stand-in for the host's API.
package com.atlassian.bitbucket.scm;

import com.atlassian.bitbucket.repository.Repository;

import javax.annotation.Nonnull;

public interface ScmService {

    @Nonnull
    ScmCommandBuilder createBuilder(@Nonnull Repository repository);

    @Nonnull
    ScmCommandFactory getCommandFactory(@Nonnull Repository repository);
}
