/*
 * Holds one row of a QueryDSL query that joins a pull request, its activity record and the
 * activity's base record, built through the static projection. QueryDSL matches the six projection
 * expressions to the constructor parameters by position, so their order and types must stay
 * aligned.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;
import com.norvonex.bitbucket.graphs.querydsl.QStaActivity;
import com.norvonex.bitbucket.graphs.querydsl.QStaPrActivity;
import com.norvonex.bitbucket.graphs.querydsl.QStaPullRequest;

import java.sql.Timestamp;

public class ReportPullRequestActivity {
	public static final ConstructorExpression<ReportPullRequestActivity> projection =
			Projections.constructor(
					ReportPullRequestActivity.class,
					QStaPullRequest.staPullRequest.id, QStaPullRequest.staPullRequest.scopedId,
					QStaPullRequest.staPullRequest.toRepositoryId, QStaPrActivity.staPrActivity.prAction,
					QStaActivity.staActivity.userId, QStaActivity.staActivity.createdTimestamp
			);

	public Long prId;
	public Long scopedId;
	public Integer repoId;
	public Integer actionId;
	public Integer userId;
	public Long ts;

	/**
	 * The ts argument must not be null, because getTime() is called on it directly; the field
	 * keeps epoch milliseconds rather than the Timestamp.
	 */
	public ReportPullRequestActivity(Long prId, Long scopedId, Integer repoId, Integer actionId, Integer userId, Timestamp ts) {
		this.prId = prId;
		this.scopedId = scopedId;
		this.repoId = repoId;
		this.actionId = actionId;
		this.userId = userId;
		this.ts = ts.getTime();
	}
}
