/*
 * Wraps an indexed AoCommit as a ContributionActivity of type CHANGESET. The key, repository id,
 * author id and date are all read from the wrapped commit on each call. Ordering puts the most
 * recent activity first.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user.changeset;

import com.norvonex.bitbucket.graphs.entity.contributors.user.ActivityType;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;

import javax.annotation.Nonnull;

public class ChangesetActivity implements ContributionActivity {

    private AoCommit changeset;

    public ChangesetActivity(AoCommit changeset) {
        this.changeset = changeset;
    }

    @Override
    public String getKey() {
        return changeset.getHashId();
    }

    @Override
    public ActivityType getType() {
        return ActivityType.CHANGESET;
    }

    @Override
    public Integer getRepoId() {
        return changeset.getRepositoryId();
    }

    @Override
    public Integer getAuthorId() {
        return changeset.getContributorId();
    }

    @Override
    public Long getDate() {
        return changeset.getDate();
    }

    @Override
    public int compareTo(@Nonnull ContributionActivity activity) {
        // Compares the other activity's date against this one, which reverses natural order so
        // that sorting puts the newest first: with this date 100 and the other 200,
        // 200.compareTo(100) is positive and this activity sorts after. Both dates must be
        // non-null, because Long.compareTo unboxes its argument.
        return activity.getDate().compareTo(getDate());
    }
}
