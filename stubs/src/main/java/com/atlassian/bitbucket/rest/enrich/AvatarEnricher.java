// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.enrich;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.rest.user.RestPerson;

/**
 * Adds the "avatarUrl" of a person to its REST entity.
 */
public interface AvatarEnricher {

    void enrich(RestPerson person, AvatarRequest request);
}
