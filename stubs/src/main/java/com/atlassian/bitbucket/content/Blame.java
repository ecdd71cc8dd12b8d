// Stand-in for the host's API.
package com.atlassian.bitbucket.content;

import com.atlassian.bitbucket.user.Person;

import javax.annotation.Nonnull;

/**
 * A run of consecutive lines of a file that were last changed by one commit.
 */
public interface Blame {

    @Nonnull
    Person getAuthor();

    @Nonnull
    String getCommitId();

    int getSpannedLines();
}
