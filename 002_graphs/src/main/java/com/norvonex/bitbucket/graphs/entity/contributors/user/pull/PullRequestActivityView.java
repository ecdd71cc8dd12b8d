/*
 * Builds a serializable view of one pull request for a contributor's activity list. The Builder
 * resolves the target repository of the pull request into project and repository views. It
 * delegates date formatting, description rendering and reviewer collection to PullRequestView.
 * Every annotated getter, including the private branch getter, forwards to that PullRequestView.
 * Instances order themselves newest first by creation date.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.pull;

import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.DateFormatter;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ActivityType;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivityView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ProjectView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.RepositoryView;
import com.norvonex.bitbucket.graphs.manager.AvatarHelper;

import java.util.Date;
import java.util.List;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;

/**
 * This class view one pull-request
 */
public class PullRequestActivityView implements ContributionActivityView {

    @XmlElement(name = "project")
    private ProjectView projectView;
    @XmlElement(name = "repo")
    private RepositoryView repositoryView;
    /**
     * Has no XmlElement annotation; its data is serialized only through the forwarding getters.
     */
    private PullRequestView pullRequestView;

    /**
     * Although private, this getter is annotated and so still contributes a branch element. The
     * value is the display id of the pull request's target ref.
     */
    @XmlElement(name = "branch")
    private String getBranchName() {
        return this.pullRequestView.getBranchName();
    }

    /**
     * constructor
     *
     * @param projectView - object for representing project
     * @param repositoryView - object for representing repository
     * @param pullRequestView - object for representing pull-request
     */
    public PullRequestActivityView(ProjectView projectView, RepositoryView repositoryView, PullRequestView pullRequestView) {
        this.projectView = projectView;
        this.repositoryView = repositoryView;
        this.pullRequestView = pullRequestView;
    }

    @XmlElement(name = "id")
    public Long getId() {
        return this.pullRequestView.getId();
    }

    @XmlElement(name = "state")
    public String getState() {
        return this.pullRequestView.getState();
    }

    @XmlElement(name = "title")
    public String getTitle() {
        return this.pullRequestView.getTitle();
    }

    @XmlElement(name = "date")
    public String getDate() {
        // Returns the short-format date string produced when the PullRequestView was built, not
        // the raw creation date.
        return this.pullRequestView.getFormattedDate();
    }

    @XmlElement(name = "reviewers")
    public List<PullRequestReviewerView> getReviewers() {
        // Returns the PullRequestView's own reviewer list rather than a copy, so changes to it
        // show up in both views.
        return this.pullRequestView.getReviewers();
    }

    @XmlElement(name = "description")
    public String getDescription() {
        // The description has already been rendered to HTML with relative URLs and hard wraps; a
        // missing description becomes rendered empty text.
        return this.pullRequestView.getHtmlDescription();
    }

    @Override
    @XmlElement(name = "authorId")
    public Integer getAuthor() {
        return this.pullRequestView.getAuthor();
    }

    @Override
    @XmlElement(name = "type")
    public ActivityType getType() {
        return ActivityType.PULL_REQUEST;
    }

    @Override
    public Date getCreatedDate() {
        // Supplies the raw creation Date that compareTo uses for ordering.
        return pullRequestView.getCreatedDate();
    }

    @Override
    public int compareTo(@Nonnull ContributionActivityView activityView) {
        // Putting the other view's date first reverses natural order, so the most recent pull
        // request sorts first.
        return activityView.getCreatedDate().compareTo(getCreatedDate());
    }

    /**
     * pullRequest must be set before build(), because build dereferences it directly. The author
     * id is optional and is passed through to PullRequestView unchanged.
     */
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
         * build PullRequestActivityView
         *
         * @return PullRequestActivityView
         */
        public PullRequestActivityView build() {
            // The project and repository both come from the target ref's repository, the same ref
            // that supplies the branch name.
            Repository repository = pullRequest.getToRef().getRepository();
            ProjectView projectView = new ProjectView.Builder()
                    .project(repository.getProject())
                    .build();
            RepositoryView repositoryView = new RepositoryView.Builder()
                    .repository(repository)
                    .build();
            PullRequestView pullRequestView = new PullRequestView.Builder(dateFormatter, avatarHelper, markupService)
                    .author(author)
                    .pullRequest(pullRequest)
                    .build();
            return new PullRequestActivityView(projectView, repositoryView, pullRequestView);
        }
    }
}
