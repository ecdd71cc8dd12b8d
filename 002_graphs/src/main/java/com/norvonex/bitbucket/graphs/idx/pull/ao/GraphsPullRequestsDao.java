/*
 * Reads and writes the pull request index rows for the graphs feature. New pull requests are
 * created from a map keyed by column name, and existing rows are overwritten column by column and
 * then saved. Both paths store abbreviated branch refs, millisecond timestamps and the pull
 * request state id. A row is identified by the pair (pull request id, target repository id). When
 * a repository is removed, rows targeting it are deleted, while rows that only come from it are
 * kept and marked declined. Deletes go through raw SQL followed by a cache flush.
 */
package com.norvonex.bitbucket.graphs.idx.pull.ao;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bitbucket.ao.AbstractAoDao;
import com.atlassian.bitbucket.ao.AoUtils;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.Repository;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GraphsPullRequestsDao extends AbstractAoDao {

    private static final Logger log = LoggerFactory.getLogger(GraphsPullRequestsDao.class);

    public GraphsPullRequestsDao(ActiveObjects ao) {
        super(ao);
    }

    /**
     * Loads the row by its primary key, not by pull request id, then overwrites every mapped
     * column from the pull request and saves it.
     */
    public void updatePullRequest(Integer id, PullRequest pullRequest) {
        AoPullRequest entity = ao.get(AoPullRequest.class, id);
        updateAoPullRequest(entity, pullRequest);
    }

    /**
     * Upserts based on the last-updated timestamp. An existing row is rewritten only when its
     * stored dateUpdated is strictly older than the event's. For example, stored 1000 and incoming
     * 1500 updates the row, but stored 1500 and incoming 1500 only logs a warning and leaves the
     * row unchanged. If no row is found, a new one is created.
     */
    public void addOrUpdatePullRequest(PullRequest pullRequest) {
        Optional<AoPullRequest> maybePullRequest = getAoPullRequest(pullRequest);
        if (maybePullRequest.isPresent()) {
            AoPullRequest aoPullRequest = maybePullRequest.get();
            if (aoPullRequest.getDateUpdated() < pullRequest.getUpdatedDate().getTime()) {
                updateAoPullRequest(aoPullRequest, pullRequest);
            } else {
                log.warn("Indexed PR (ID={}) is newer than PR from event ({} > {}).",
                        pullRequest.getId(), aoPullRequest.getDateUpdated(), pullRequest.getUpdatedDate().getTime());
            }
        } else {
            addAoPullRequest(pullRequest);
        }
    }

    /**
     * Hands each matching row to the consumer as Active Objects streams it, so the full result set
     * is never held in memory here.
     */
    public void streamPullRequests(Query query, Consumer<AoPullRequest> consumer) {
        ao.stream(AoPullRequest.class, query, consumer::accept);
    }

    /**
     * Collects the streamed rows into a list in query order.
     */
    public List<AoPullRequest> getPullRequests(Query query) {
        List<AoPullRequest> pullRequests = Lists.newArrayList();
        streamPullRequests(query, pullRequests::add);
        return pullRequests;
    }

    /**
     * Selects only the ID and DATE_UPDATED columns, sorted newest first with a limit of one.
     * Callers should rely only on those two values. An empty table gives an empty Optional.
     */
    public Optional<AoPullRequest> getLatestIndexedPullRequest() {
        Query query = AoUtils.newQuery(AoPullRequest.ID_COLUMN, AoPullRequest.DATE_UPDATED_COLUMN)
                .order(AoPullRequest.DATE_UPDATED_COLUMN + " DESC").limit(1);
        return Arrays.stream(ao.find(AoPullRequest.class, query)).findFirst();
    }

    public Integer getPullRequestsCount(Query query) {
        return ao.count(AoPullRequest.class, query);
    }

    /**
     * First removes every row whose target is this repository, including rows whose source is also
     * this repository. flushAll clears cached entities so the following find does not see rows the
     * SQL delete removed. The remaining rows came from this repository into another one. For
     * example, a row from repository 7 into 3, when 7 is deleted, becomes DECLINED with both
     * repository ids set to 3.
     */
    public void deletePullRequests(Repository repository) {
        Integer repositoryId = repository.getId();
        ao.deleteWithSQL(AoPullRequest.class, "REPOSITORY_TO_ID = ?", repositoryId);
        ao.flushAll();
        for (AoPullRequest pr : ao.find(AoPullRequest.class, "REPOSITORY_FROM_ID = ?", repositoryId)) {
            pr.setStateId(PullRequestState.DECLINED.getId());
            pr.setRepositoryFromId(pr.getRepositoryToId());
            pr.save();
        }
    }

    /**
     * Looks up by pull request id and target repository id, the same pair that deletePullRequest
     * uses. Only the key columns are selected, which is enough for the caller's dateUpdated check
     * and later save.
     */
    private Optional<AoPullRequest> getAoPullRequest(PullRequest pullRequest) {
        Long id = pullRequest.getId();
        Integer toRepoId = pullRequest.getToRef().getRepository().getId();
        Query query = AoUtils.newQuery(AoPullRequest.ID_COLUMN, AoPullRequest.PR_ID_COLUMN, AoPullRequest.REPO_TO_ID_COLUMN)
                .where(AoPullRequest.PR_ID_COLUMN + " = ? AND " + AoPullRequest.REPO_TO_ID_COLUMN + " = ?", id, toRepoId).limit(1);
        return Arrays.stream(ao.find(AoPullRequest.class, query)).findFirst();
    }

    /**
     * Sets the same ten columns that addAoPullRequest puts into its create map. Branch ids are
     * shortened with abbreviateRef before storing, and all dates are stored as epoch milliseconds.
     * Any column added later must be added here and in the create map.
     */
    private void updateAoPullRequest(AoPullRequest aoPullRequest, PullRequest pullRequest) {
        aoPullRequest.setPrId(pullRequest.getId());
        aoPullRequest.setAuthorId(pullRequest.getAuthor().getUser().getId());
        aoPullRequest.setToBranchId(com.norvonex.bitbucket.graphs.util.AoUtils.abbreviateRef(pullRequest.getToRef().getId()));
        aoPullRequest.setRepositoryToId(pullRequest.getToRef().getRepository().getId());
        aoPullRequest.setFromBranchId(com.norvonex.bitbucket.graphs.util.AoUtils.abbreviateRef(pullRequest.getFromRef().getId()));
        aoPullRequest.setRepositoryFromId(pullRequest.getFromRef().getRepository().getId());
        aoPullRequest.setDateCreated(pullRequest.getCreatedDate().getTime());
        aoPullRequest.setDateUpdated(pullRequest.getUpdatedDate().getTime());
        aoPullRequest.setStateId(pullRequest.getState().getId());
        aoPullRequest.setReviewersIds(com.norvonex.bitbucket.graphs.util.AoUtils.reviewersIds(pullRequest));
        aoPullRequest.save();
    }

    private void addAoPullRequest(PullRequest pullRequest) {
        // Map keys are raw column names.
        ao.create(AoPullRequest.class,
                ImmutableMap.<String, Object>builder()
                        .put(AoPullRequest.PR_ID_COLUMN, pullRequest.getId())
                        .put(AoPullRequest.AUTHOR_COLUMN, pullRequest.getAuthor().getUser().getId())
                        .put(AoPullRequest.TO_BRANCH_COLUMN, com.norvonex.bitbucket.graphs.util.AoUtils.abbreviateRef(pullRequest.getToRef().getId()))
                        .put(AoPullRequest.REPO_TO_ID_COLUMN, pullRequest.getToRef().getRepository().getId())
                        .put(AoPullRequest.FROM_BRANCH_COLUMN, com.norvonex.bitbucket.graphs.util.AoUtils.abbreviateRef(pullRequest.getFromRef().getId()))
                        .put(AoPullRequest.REPO_FROM_ID_COLUMN, pullRequest.getFromRef().getRepository().getId())
                        .put(AoPullRequest.DATE_CREATED_COLUMN, pullRequest.getCreatedDate().getTime())
                        .put(AoPullRequest.DATE_UPDATED_COLUMN, pullRequest.getUpdatedDate().getTime())
                        .put(AoPullRequest.STATE_ID_COLUMN, pullRequest.getState().getId())
                        .put(AoPullRequest.REVIEWERS_COLUMN, com.norvonex.bitbucket.graphs.util.AoUtils.reviewersIds(pullRequest))
                        .build()
        );
    }

    /**
     * Removes the single row keyed by target repository and pull request id. It then flushes the
     * entity cache so that cached copies of the deleted row are not served afterwards.
     */
    public void deletePullRequest(PullRequest pullRequest) {
        long pullRequestId = pullRequest.getId();
        int repositoryId = pullRequest.getToRef().getRepository().getId();
        ao.deleteWithSQL(AoPullRequest.class, "REPOSITORY_TO_ID = ? AND PR_ID = ?", repositoryId, pullRequestId);
        ao.flushAll();
    }
}
