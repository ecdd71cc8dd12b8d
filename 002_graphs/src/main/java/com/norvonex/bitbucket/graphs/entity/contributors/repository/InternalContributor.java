/*
 * Plain holder that copies the display name and email out of a Bitbucket ApplicationUser or Person
 * when it is built, along with the given links, for ContributorAuthorEntity to read through the
 * getters.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.repository;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.Person;

public class InternalContributor {
    private String displayName;
    private String emailAddress;
    private String contributionsLink;
    private String avatarLink;

    public InternalContributor(ApplicationUser user, String contributionsGraphLink, String contributorAvatarLink) {
        this.displayName = user.getDisplayName();
        this.emailAddress = user.getEmailAddress();
        this.contributionsLink = contributionsGraphLink;
        this.avatarLink = contributorAvatarLink;
    }


    /**
     * This constructor sets no contributions link, so getContributionsGraphLink returns null for
     * contributors built from a Person.
     */
    public InternalContributor(Person person, String avatarLink) {
        this.displayName = person.getName();
        this.emailAddress = person.getEmailAddress();
        this.avatarLink = avatarLink;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public String getContributionsGraphLink() {
        return contributionsLink;
    }

    public String getAvatarLink() {
        return avatarLink;
    }
}
