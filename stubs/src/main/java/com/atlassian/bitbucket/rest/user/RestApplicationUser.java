// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.user;

import com.atlassian.bitbucket.user.ApplicationUser;

/**
 * A user of the host: the person's fields plus "id", "displayName" and "slug".
 */
public class RestApplicationUser extends RestPerson {

    public RestApplicationUser(ApplicationUser user) {
        super(user);
        put("id", user.getId());
        put("displayName", user.getDisplayName());
        put("slug", user.getSlug());
    }
}
