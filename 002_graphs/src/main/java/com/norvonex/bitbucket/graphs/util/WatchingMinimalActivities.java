/*
 * Index of activity authors by repository id and then by activity key, built once from
 * MinimalActivity rows. Changeset lookups use the commit id as the key, and pull request lookups
 * use the pull request id in decimal.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.commit.Changeset;
import com.atlassian.bitbucket.commit.Commit;
import com.atlassian.bitbucket.pull.PullRequest;
import com.norvonex.bitbucket.graphs.entity.contributors.user.MinimalActivity;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WatchingMinimalActivities {

    private Map<Integer, Map<String, Integer>> activities;

    private WatchingMinimalActivities(List<MinimalActivity> minimals) {
        // toMap throws when one repository has two activities with the same key, and when an
        // author id is null.
        this.activities = minimals.stream().collect(Collectors.groupingBy(
                MinimalActivity::getRepoId,
                Collectors.toMap(MinimalActivity::getKey,
                        MinimalActivity::getAuthorId)));
    }

    public static WatchingMinimalActivities of(List<MinimalActivity> minimals) {
        return new WatchingMinimalActivities(minimals);
    }

    public Integer getAuthor(Changeset changeset) {
        Commit commit = changeset.getToCommit();
        // A repository with no activities makes the first get return null, so the chained get
        // throws; a key missing from a known repository returns null.
        return activities.get(commit.getRepository().getId()).get(commit.getId());
    }

    public Integer getAuthor(PullRequest pullRequest) {
        return activities.get(
                pullRequest.getToRef().getRepository().getId())
                .get(Long.toString(pullRequest.getId())
                );
    }

}
