/*
 * Maps Bitbucket users and commit authors to InternalContributor views, matching a Person to an
 * account by e-mail. It also bulk-loads users by id.
 */
package com.norvonex.bitbucket.graphs.manager;

import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.Person;
import com.atlassian.bitbucket.user.UserService;
import com.norvonex.bitbucket.graphs.entity.contributors.repository.InternalContributor;
import com.norvonex.bitbucket.graphs.util.AoUtils;

import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

public class UserHelper {
    private UserService userService;
    private NavBuilder navBuilder;
    private AvatarHelper avatarHelper;

    public UserHelper(UserService userService, NavBuilder navBuilder, AvatarHelper avatarHelper) {
        this.userService = userService;
        this.navBuilder = navBuilder;
        this.avatarHelper = avatarHelper;
    }

    /**
     * Ids are looked up in the chunks given by AoUtils.byChunks, and the results are merged into
     * one set.
     */
    public Set<ApplicationUser> getUsers(Set<Integer> ids) {
        return AoUtils.byChunks(ids).stream()
                .flatMap(chunk -> userService.getUsersById(chunk, true).stream())
                .collect(Collectors.toSet());
    }

    /**
     * An e-mail match gives the account's contributions and avatar links; otherwise the
     * contributor gets only the commit avatar. The orElse argument is built eagerly, so
     * getAvatarLink(person) runs in both cases.
     */
    public InternalContributor getContributor(Person person) {
        return findUser(person)
                .map(this::toContributor) // user from Bitbucket
                .orElse(new InternalContributor(person, getAvatarLink(person))); // person from commit
    }

    public InternalContributor toContributor(@Nonnull ApplicationUser user) {
        return new InternalContributor(user, getContributionsLink(user), getAvatarLink(user));
    }

    public Optional<ApplicationUser> findUser(Person person) {
        return findUserByEmail(person.getEmailAddress());
    }

    /**
     * A null email gives an empty Optional without any lookup.
     */
    public Optional<ApplicationUser> findUserByEmail(String email) {
        return Optional.ofNullable(email).map(userService::findUserByNameOrEmail);
    }

    public String getAvatarLink(Person author) {
        return avatarHelper.getAvatarLink(author, 48);
    }

    /**
     * Builds an absolute URL to the plugin servlet path user-contributions/<slug>.
     */
    private String getContributionsLink(@Nonnull ApplicationUser user) {
        return navBuilder.pluginServlets().path("user-contributions", user.getSlug()).buildAbsolute();
    }
}
