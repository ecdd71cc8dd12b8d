/*
 * Represents one pull request for display. The Builder formats the creation date, renders the
 * description to HTML, and then adds one reviewer view per participant. State, id, title, creation
 * date and branch name are read from the wrapped PullRequest on each call. The formatted date,
 * rendered description and author are fixed at construction. Because the reviewer list is returned
 * without copying, it remains mutable after build.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.pull;

import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.markup.RenderContext;
import com.atlassian.bitbucket.markup.UrlMode;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestParticipant;
import com.atlassian.bitbucket.util.DateFormatter;
import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.manager.AvatarHelper;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * This class representing pull-request
 */
public class PullRequestView {

    private String date;
    private String description;
    private Integer author;
    private PullRequest pullRequest;
    // represent reviewers for current pull-request
    private List<PullRequestReviewerView> reviewers;

    /**
     * constructor
     *
     * @param pullRequest - pull-request
     * @param date - creating date
     * @param description - pull-request description
     * @param author - author for current pull-request
     */
    public PullRequestView(PullRequest pullRequest, String date, String description, Integer author) {
        this.pullRequest = pullRequest;
        this.date = date;
        this.description = description;
        this.author = author;
        // The reviewer list starts empty and is filled by the Builder through addReviewer after
        // construction.
        this.reviewers = Lists.newArrayList();
    }

    /**
     * add reviewer
     *
     * @param reviewer - reviewer
     */
    public void addReviewer(PullRequestReviewerView reviewer) {
        this.reviewers.add(reviewer);
    }

    public String getState() {
        // Uses the enum constant's name(), whereas PullRequestActivity reports the state through
        // toString.
        return this.pullRequest.getState().name();
    }

    public Long getId() {
        return this.pullRequest.getId();
    }

    public String getTitle() {
        return this.pullRequest.getTitle();
    }

    public String getFormattedDate() {
        return this.date;
    }

    public List<PullRequestReviewerView> getReviewers() {
        // Returns the internal list itself, so callers can change the reviewers this view holds.
        return this.reviewers;
    }

    public Date getCreatedDate() {
        return this.pullRequest.getCreatedDate();
    }

    public String getHtmlDescription() {
        return this.description;
    }

    public String getBranchName() {
        // The branch shown is the display id of the target ref, not the source ref.
        return this.pullRequest.getToRef().getDisplayId();
    }

    public Integer getAuthor() {
        return this.author;
    }

    static public class Builder {
        private DateFormatter dateFormatter;
        private AvatarHelper avatarHelper;
        private MarkupService markupService;
        private PullRequest pullRequest;
        private Integer author;

        /**
         * constructor
         *
         * @param dateFormatter - service for formatting dates
         * @param avatarHelper - service for getting link to avatar
         * @param markupService - service for replacing markup into HTML
         */
        public Builder(DateFormatter dateFormatter, AvatarHelper avatarHelper, MarkupService markupService) {
            this.dateFormatter = dateFormatter;
            this.avatarHelper = avatarHelper;
            this.markupService = markupService;
        }

        /**
         * setting pull-request to build
         *
         * @param pullRequest - pull-request
         * @return current builder
         */
        public Builder pullRequest(PullRequest pullRequest) {
            this.pullRequest = pullRequest;
            return this;
        }

        /**
         * setting author for current pull-request
         *
         * @param author - authorId
         * @return current builder
         */
        public Builder author(Integer author) {
            this.author = author;
            return this;
        }

        /**
         * build PullRequestView
         *
         * @return PullRequestView
         */
        public PullRequestView build() {
            // A new context is built on every call, with relative URLs and hard wrapping. This
            // differs from CommitView's shared default context.
            RenderContext context = new RenderContext.Builder()
                    .urlMode(UrlMode.RELATIVE)
                    .hardwrap(true)
                    .build();
            // The creation date is formatted in the SHORTAGE style. A null description becomes the
            // empty string through defaultString before it is rendered.
            PullRequestView pullRequestView = new PullRequestView(
                    pullRequest,
                    dateFormatter.formatDate(pullRequest.getCreatedDate(), DateFormatter.FormatType.SHORTAGE),
                    markupService.render(StringUtils.defaultString(pullRequest.getDescription()), context),
                    author
            );
            // Adds one reviewer view per participant, in the order getReviewers returns them. Each
            // view needs its own avatar lookup, so the cost grows with the number of reviewers.
            for (PullRequestParticipant reviewer : pullRequest.getReviewers()) {
                PullRequestReviewerView reviewerView = new PullRequestReviewerView.Builder(avatarHelper)
                        .reviewer(reviewer)
                        .build();
                pullRequestView.addReviewer(reviewerView);
            }
            return pullRequestView;
        }
    }
}
