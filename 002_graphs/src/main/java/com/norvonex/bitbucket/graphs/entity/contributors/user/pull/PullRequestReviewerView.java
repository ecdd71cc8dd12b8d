/*
 * Presents one reviewer of a pull request for serialization. The Builder computes an avatar link
 * once when the view is built. Slug, display name and approval state are read from the wrapped
 * participant each time they are requested.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.pull;

import com.atlassian.bitbucket.pull.PullRequestParticipant;
import com.norvonex.bitbucket.graphs.manager.AvatarHelper;

import javax.xml.bind.annotation.XmlElement;

/**
 * This class view one reviewer
 */
public class PullRequestReviewerView {

    @XmlElement(name = "avatarLink")
    private String avatarLink;
    private PullRequestParticipant reviewer;

    /**
     * Private, so instances can be created only through the Builder, which always supplies the
     * avatar link.
     */
    private PullRequestReviewerView(PullRequestParticipant reviewer, String avatarLink) {
        this.reviewer = reviewer;
        this.avatarLink = avatarLink;
    }

    @XmlElement(name = "slug")
    public String getSlug() {
        // Reads through the participant's user; the reviewer must have been set on the Builder.
        return this.reviewer.getUser().getSlug();
    }

    @XmlElement(name = "displayName")
    public String getDisplayName() {
        return this.reviewer.getUser().getDisplayName();
    }

    /**
     * Annotated even though the name does not follow the getter convention, so the approval flag
     * is still serialized under approved.
     */
    @XmlElement(name = "approved")
    public Boolean approved() {
        return this.reviewer.isApproved();
    }

    static public class Builder {
        private AvatarHelper avatarHelper;
        private PullRequestParticipant reviewer;

        /**
         * constructor
         *
         * @param avatarHelper - service for getting link to avatar
         */
        public Builder(AvatarHelper avatarHelper) {
            this.avatarHelper = avatarHelper;
        }

        /**
         * setting reviewer of pull-request
         *
         * @param reviewer - reviewer
         * @return current builder
         */
        public Builder reviewer(PullRequestParticipant reviewer) {
            this.reviewer = reviewer;
            return this;
        }

        /**
         * build PullRequestReviewerView
         *
         * @return PullRequestReviewerView
         */
        public PullRequestReviewerView build() {
            // The reviewer must be set first, because its user is read without a check. The avatar
            // link is requested once, at size 24, and stored.
            return new PullRequestReviewerView(this.reviewer, avatarHelper.getAvatarLink(this.reviewer.getUser(), 24));
        }
    }
}
