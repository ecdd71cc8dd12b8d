/*
 * Serializable author record built from an InternalContributor, holding an avatar link, a login, a
 * contributions link and a map of emails keyed by integer.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.repository;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlElement;

import org.apache.commons.lang.StringUtils;

public class ContributorAuthorEntity {
    @XmlElement(name = "meta")
    private Map<Integer, String> meta;

    @XmlElement(name = "avatarLink")
    private String avatarLink;

    @XmlElement(name = "login")
    private String login;

    @XmlElement(name = "link")
    private String link;


    public ContributorAuthorEntity(InternalContributor contributorAuthor) {
        this.avatarLink = contributorAuthor.getAvatarLink();
        // The display name is used only when an email exists; a null or empty email gives the
        // login "Unknown".
        this.login = StringUtils.isNotEmpty(contributorAuthor.getEmailAddress()) ? contributorAuthor.getDisplayName() : "Unknown";
        this.link = contributorAuthor.getContributionsGraphLink();
        // Index 0 holds the email, or "" when it is null, so getEmails then returns [""].
        this.meta = ImmutableMap.of(0, StringUtils.defaultString(contributorAuthor.getEmailAddress()));
    }

    public ContributorAuthorEntity(InternalContributor internalContributor, Map<Integer, String> meta) {
        this(internalContributor);
        // Replaces the single-email map from the other constructor as a whole.
        this.meta = meta;
    }

    public List<String> getEmails() {
        return Lists.newArrayList(meta.values());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ContributorAuthorEntity that = (ContributorAuthorEntity) o;

        // Equality and hash use login alone, so every author without an email, each "Unknown",
        // compares equal.
        return login != null ? login.equals(that.login) : that.login == null;

    }

    @Override
    public int hashCode() {
        return login != null ? login.hashCode() : 0;
    }
}
