// Stand-in for the host's API.
package com.atlassian.bitbucket.avatar;

import com.atlassian.bitbucket.user.Person;

import javax.annotation.Nonnull;

public interface AvatarService {

    @Nonnull
    String getUrlForPerson(@Nonnull Person person, @Nonnull AvatarRequest request);
}
