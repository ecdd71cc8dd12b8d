package com.norvonex.bitbucket.graphs.idx.commits;

import com.atlassian.bitbucket.rest.user.RestPerson;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.norvonex.bitbucket.graphs.aliases.ContributorsIdsHelper;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.manager.ContributorsDetailsHelper;
import com.norvonex.bitbucket.graphs.output.StreamingCallback;
import com.norvonex.bitbucket.graphs.util.AoUtils;
import com.norvonex.bitbucket.graphs.util.DatesRange;
import com.norvonex.bitbucket.graphs.util.RefDecorator;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import net.java.ao.Query;

/**
 * Commit data for the reports: the committers of repositories in a date range, and their commits.
 */
public class ReportsCommitsService {

    private CommitsDao commitsDao;
    private ContributorsIdsHelper idsHelper;
    private ContributorsDetailsHelper detailsHelper;

    public ReportsCommitsService(CommitsDao commitsDao,
                                 ContributorsIdsHelper idsHelper,
                                 ContributorsDetailsHelper detailsHelper) {
        this.commitsDao = commitsDao;
        this.idsHelper = idsHelper;
        this.detailsHelper = detailsHelper;
    }

    /**
     * onStart and onEnd are always called. In between, the callback gets every non-merge commit
     * of the repositories inside the range by the given contributors, newest first. An empty list
     * of contributors means all of them.
     */
    public void streamCommits(DatesRange range, List<Integer> repoIds, List<Integer> committersIds, StreamingCallback callback) {
        callback.onStart();
        if (!repoIds.isEmpty()) {
            commitsDao.streamCommits(getCommitsQuery(range, repoIds, committersIds), RefDecorator.of(callback));
        }
        callback.onEnd();
    }

    /**
     * One entry per alias group of the people with a non-merge commit in the repositories inside
     * the range, in the order of their newest commit.
     */
    public List<RestPerson> getCommitters(List<Integer> repoIds, DatesRange range) {
        if (repoIds.isEmpty()) {
            return Collections.emptyList();
        }
        Set<Integer> ids = Sets.newLinkedHashSet();
        commitsDao.streamCommits(getCommitsQuery(range, repoIds, Collections.emptyList()),
                RefDecorator.of(commit -> ids.add(commit.getContributorId())));
        return getCommitters(idsHelper.resolveIds(ids));
    }

    /**
     * Each set of contributor ids is described as one person.
     */
    public List<RestPerson> getCommitters(List<Set<Integer>> ids) {
        return detailsHelper.getCommitters(ids);
    }

    /**
     * Commits authored strictly inside the range, like the pull request reports. Parameter order
     * must match the placeholders: the range, the repository ids, then the contributor ids.
     */
    private Query getCommitsQuery(DatesRange range, List<Integer> repoIds, List<Integer> committersIds) {
        List<Object> params = Lists.newArrayList();
        params.addAll(range.toMilliRange());
        params.addAll(repoIds);
        StringBuilder clause = new StringBuilder()
                .append(AoCommit.DATE_COLUMN).append(" > ? AND ")
                .append(AoCommit.DATE_COLUMN).append(" < ? AND ")
                .append(AoCommit.REPOSITORY_ID_COLUMN).append(" IN (").append(AoUtils.placeholders(repoIds)).append(")");
        if (!committersIds.isEmpty()) {
            params.addAll(committersIds);
            clause.append(" AND ")
                    .append(AoCommit.CONTRIBUTOR_ID_COLUMN).append(" IN (").append(AoUtils.placeholders(committersIds)).append(")");
        }
        return com.atlassian.bitbucket.ao.AoUtils.newQuery(
                        AoCommit.ID_COLUMN,
                        AoCommit.REPOSITORY_ID_COLUMN,
                        AoCommit.HASH_ID_COLUMN,
                        AoCommit.PARENT_HASH_IDS_COLUMN,
                        AoCommit.DATE_COLUMN,
                        AoCommit.CONTRIBUTOR_ID_COLUMN)
                .where(clause.toString(), params.toArray())
                .order(AoCommit.DATE_COLUMN + " DESC");
    }
}
