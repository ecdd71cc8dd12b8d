// Stand-in for the host's API.
package com.atlassian.bitbucket.user;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Someone with a name and maybe an e-mail address, such as a commit's author.
 */
public interface Person {

    @Nonnull
    String getName();

    @Nullable
    String getEmailAddress();
}
