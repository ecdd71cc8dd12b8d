/*
 * Holds a commit together with two strings computed once by the Builder: the author timestamp
 * formatted as a short date, and the message rendered through the markup service. The id, display
 * id and raw date are read from the wrapped commit on every call.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.changeset;

import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.markup.RenderContext;
import com.atlassian.bitbucket.util.DateFormatter;

import java.util.Date;
import java.util.Optional;

public class CommitView {
    private String date;
    private String message;
    private Commit commit;
    private Integer author;

    public CommitView(Commit commit, String date, String message, Integer author) {
        this.commit = commit;
        this.date = date;
        this.message = message;
        this.author = author;
    }

    public String getId() {
        return commit.getId();
    }

    public String getDisplayId() {
        return commit.getDisplayId();
    }

    public String getMessage() {
        return message;
    }

    public String getFormattedDate() {
        return date;
    }

    /**
     * Returns the raw author timestamp, which CommitActivityView uses for ordering;
     * getFormattedDate returns the display string made from the same timestamp.
     */
    public Date getDate() {
        return commit.getAuthorTimestamp();
    }

    public Integer getAuthor() {
        return author;
    }

    static public class Builder {
        private Commit commit;
        private Integer author;
        private DateFormatter dateFormatter;
        private MarkupService markupService;

        /**
         * A single default render context is shared by every builder because the field is static.
         * Unlike PullRequestView, it sets no URL mode and no hard wrapping.
         */
        private static RenderContext context = new RenderContext.Builder().build();


        public Builder(DateFormatter dateFormatter, MarkupService markupService) {
            this.dateFormatter = dateFormatter;
            this.markupService = markupService;
        }

        public Builder commit(Commit commit) {
            this.commit = commit;
            return this;
        }

        public Builder author(Integer author) {
            this.author = author;
            return this;
        }

        /**
         * The commit must be set beforehand. A null message is rendered as the empty string, and
         * both the date formatter and the markup renderer run on every call.
         */
        public CommitView build() {
            return new CommitView(
                    commit,
                    dateFormatter.formatDate(commit.getAuthorTimestamp(), DateFormatter.FormatType.SHORTAGE),
                    markupService.render(Optional.ofNullable(commit.getMessage()).orElse(""), context),
                    author
            );
        }
    }
}
