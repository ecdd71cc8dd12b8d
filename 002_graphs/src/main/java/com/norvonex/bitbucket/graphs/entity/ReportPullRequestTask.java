/*
 * Carries one task row read through the QueryDSL constructor projection, whose expressions bind to
 * the constructor by position.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;
import com.norvonex.bitbucket.graphs.querydsl.QStaTask;

public class ReportPullRequestTask {
	public static final ConstructorExpression<ReportPullRequestTask> projection =
			Projections.constructor(
					ReportPullRequestTask.class,
					QStaTask.staTask.contextId, QStaTask.staTask.authorId,
					QStaTask.staTask.taskState
			);

	/**
	 * Filled from the task's contextId column, the first projection expression, so it holds
	 * whatever id that column links the task to.
	 */
	public Long prId;
	public Integer authorId;
	public Integer state;

	public ReportPullRequestTask(Long prId, Integer authorId, Integer state) {
		this.prId = prId;
		this.authorId = authorId;
		this.state = state;
	}
}
