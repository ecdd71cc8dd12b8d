/*
 * Builds a map-shaped REST value for one pull request, filled by whichever constructor is used. It
 * can be built from an Active Objects pull request, from a QueryDSL projection row, or from lists
 * of activities, tasks and participants. The two static projections tell QueryDSL which
 * constructor to call and in what column order, so each column list must keep matching its
 * constructor's parameter types and order.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.atlassian.bitbucket.rest.RestMapEntity;
import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.querydsl.QStaPullRequest;
import com.norvonex.bitbucket.graphs.util.AoUtils;

import java.sql.Timestamp;
import java.util.List;
import java.util.function.Function;

public class GraphPullRequest extends RestMapEntity {

    /**
     * Selects five columns matching the constructor that takes a state; prState is stored under
     * the stateId key.
     */
    public static final ConstructorExpression<GraphPullRequest> projectionResolutionTime = Projections.constructor(GraphPullRequest.class,
            QStaPullRequest.staPullRequest.scopedId, QStaPullRequest.staPullRequest.toRepositoryId, QStaPullRequest.staPullRequest.prState,
            QStaPullRequest.staPullRequest.createdTimestamp, QStaPullRequest.staPullRequest.closedTimestamp);

    /**
     * Selects four columns matching the constructor without state.
     */
    public static final ConstructorExpression<GraphPullRequest> projectionResolutionHistogram = Projections.constructor(GraphPullRequest.class,
            QStaPullRequest.staPullRequest.scopedId, QStaPullRequest.staPullRequest.toRepositoryId, QStaPullRequest.staPullRequest.createdTimestamp,
            QStaPullRequest.staPullRequest.closedTimestamp);

    /**
     * Dates pass through toDate. A null result leaves its key out, as do a null author, state,
     * reviewers, source or destination. id and repoId are put unconditionally.
     */
    public GraphPullRequest(AoPullRequest pullRequest, Function<Long, String> toDate) {
        put("id", pullRequest.getPrId());
        put("repoId", pullRequest.getRepositoryToId());
        putIfNotNull("created", toDate.apply(pullRequest.getDateCreated()));
        putIfNotNull("updated", toDate.apply(pullRequest.getDateUpdated()));
        putIfNotNull("author", pullRequest.getAuthorId());
        putIfNotNull("state", pullRequest.getStateId());
        putIfNotNull("reviewers", reviewers(pullRequest));
        putIfNotNull("source", pullRequest.getFromBranchId());
        putIfNotNull("destination", pullRequest.getToBranchId());
    }

    public GraphPullRequest(Long id, Integer repoId, Integer stateId, Timestamp created, Timestamp closed) {
        put("id", id);
        put("repoId", repoId);
        put("stateId", stateId);
        // Both timestamps are stored as epoch milliseconds, so created and closed must be non-null
        // here.
        put("created", created.getTime());
        put("closed", closed.getTime());
    }

    public GraphPullRequest(Long id, Integer repoId, Timestamp created, Timestamp closed) {
        put("id", id);
        put("repoId", repoId);
        put("created", created.getTime());
        put("closed", closed.getTime());
    }


    public GraphPullRequest(List<ReportPullRequestActivity> activities,
                            List<ReportPullRequestTask> tasks, List<ReportPullRequestParticipant> participants) {
        put("activities", activities);
        put("tasks", tasks);
        put("participants", participants);
    }

    /**
     * Returns null when no reviewer ids are stored, so putIfNotNull drops the key. Otherwise the
     * stored string is parsed by AoUtils.reviewersIds.
     */
    private static List<Integer> reviewers(AoPullRequest pullRequest) {
        String ids = pullRequest.getReviewersIds();
        if (ids == null)
            return null;
        return AoUtils.reviewersIds(ids);
    }
}
