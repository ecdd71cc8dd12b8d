/*
 * Builds avatar URLs for people, choosing the URL scheme from the server's base URL.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.avatar.AvatarService;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.user.Person;

public class AvatarHelper {
    private AvatarService avatarService;
    private NavBuilder navBuilder;

    public AvatarHelper(AvatarService avatarService, NavBuilder navBuilder) {
        this.avatarService = avatarService;
        this.navBuilder = navBuilder;
    }

    /**
     * Uses HTTPS when the configured base URL starts with "https" and HTTP otherwise. The size is
     * passed through to the avatar request unchanged.
     */
    public String getAvatarLink(Person person, int size) {
        boolean useHttps = navBuilder.buildBaseUrl().startsWith("https");
        return avatarService.getUrlForPerson(person, new AvatarRequest(useHttps, size));
    }
}
