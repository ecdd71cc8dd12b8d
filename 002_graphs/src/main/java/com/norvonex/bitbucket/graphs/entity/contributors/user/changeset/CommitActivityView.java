/*
 * Builds a serializable view of one changeset for a contributor's activity list. The Builder takes
 * the changeset's target commit and derives project and repository views from that commit's
 * repository. It delegates date formatting and message rendering to CommitView and turns each
 * change into a ModifiedFileView. The finished object exposes commit data only through annotated
 * getters that forward to the CommitView. Instances order themselves newest first by the commit's
 * author timestamp.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.changeset;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.content.Change;
import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.util.DateFormatter;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageUtils;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ActivityType;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivityView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ModifiedFileView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ProjectView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.RepositoryView;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.xml.bind.annotation.XmlElement;

public class CommitActivityView implements ContributionActivityView {

    @XmlElement(name = "project")
    private ProjectView projectView;
    @XmlElement(name = "repo")
    private RepositoryView repositoryView;
    @XmlElement(name = "files")
    private List<ModifiedFileView> modifiedFilesView;

    /**
     * Has no XmlElement annotation, so its data reaches the serialized output only through the
     * delegating getters below.
     */
    private CommitView commitView;

    public CommitActivityView(ProjectView projectView, RepositoryView repositoryView, CommitView commitView, List<ModifiedFileView> modifiedFilesView) {
        this.projectView = projectView;
        this.repositoryView = repositoryView;
        this.commitView = commitView;
        this.modifiedFilesView = modifiedFilesView;
    }

    @XmlElement(name = "id")
    public String getId() {
        return commitView.getId();
    }

    @XmlElement(name = "displayId")
    public String getDisplayId() {
        return commitView.getDisplayId();
    }

    @XmlElement(name = "message")
    public String getMessage() {
        return commitView.getMessage();
    }

    /**
     * Returns the string that CommitView formatted once at build time, not the raw timestamp;
     * getCreatedDate supplies the Date that compareTo uses.
     */
    @XmlElement(name = "date")
    public String getDate() {
        return commitView.getFormattedDate();
    }

    @XmlElement(name = "authorId")
    @Override
    public Integer getAuthor() {
        return commitView.getAuthor();
    }

    @XmlElement(name = "type")
    @Override
    public ActivityType getType() {
        return ActivityType.CHANGESET;
    }

    @Override
    public Date getCreatedDate() {
        return commitView.getDate();
    }

    @Override
    public int compareTo(@Nonnull ContributionActivityView activityView) {
        // Passes the other view's date as the receiver, which reverses natural order so that
        // sorted lists put the most recent commit first; getCreatedDate must not return null on
        // the other view.
        return activityView.getCreatedDate().compareTo(getCreatedDate());
    }

    /**
     * The changeset must be set before build() is called, because build reads it without a null
     * check. The author id is optional and reaches the CommitView unchanged.
     */
    static public class Builder {
        private DateFormatter dateFormatter;
        private MarkupService markupService;
        private Changeset changeset;
        private Integer author;

        public Builder(DateFormatter dateFormatter, MarkupService markupService) {
            this.dateFormatter = dateFormatter;
            this.markupService = markupService;
        }

        public Builder changeset(Changeset changeset) {
            this.changeset = changeset;
            return this;
        }

        public Builder author(Integer userId) {
            this.author = userId;
            return this;
        }

        public CommitActivityView build() {
            // Only the commit that the changeset leads to is used, and its repository supplies
            // both the project view and the repository view.
            Commit commit = changeset.getToCommit();
            Repository repository = commit.getRepository();
            ProjectView projectView = new ProjectView.Builder()
                    .project(repository.getProject())
                    .build();

            RepositoryView repositoryView = new RepositoryView.Builder()
                    .repository(repository)
                    .build();

            CommitView commitView = new CommitView.Builder(dateFormatter, markupService)
                    .author(author)
                    .commit(commit)
                    .build();

            // A missing change page is replaced by an empty page, so a changeset with no recorded
            // changes yields an empty file list instead of failing.
            Page<Change> changesPage = Optional.ofNullable(changeset.getChanges())
                    .orElse(PageUtils.createEmptyPage(PageUtils.newRequest(0, 0)));
            // Each change in the page becomes one file entry holding its change type and path,
            // kept in page order. Changes beyond this page are not fetched.
            List<ModifiedFileView> filesView = changesPage.stream()
                    .map(change -> new ModifiedFileView(change.getType(), change.getPath()))
                    .collect(Collectors.toList());

            return new CommitActivityView(projectView, repositoryView, commitView, filesView);

        }
    }
}
