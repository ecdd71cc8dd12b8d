/*
 * Carries one pull-request participant row read through the QueryDSL constructor projection, which
 * passes the PR id, user id and role to the constructor by position, so the expression order must
 * match the parameter order.
 */
package com.norvonex.bitbucket.graphs.entity;

import com.querydsl.core.types.ConstructorExpression;
import com.querydsl.core.types.Projections;
import com.norvonex.bitbucket.graphs.querydsl.QStaPrParticipant;

public class ReportPullRequestParticipant {
	public static final ConstructorExpression<ReportPullRequestParticipant> projection =
			Projections.constructor(
					ReportPullRequestParticipant.class,
					QStaPrParticipant.staPrParticipant.prId, QStaPrParticipant.staPrParticipant.userId,
					QStaPrParticipant.staPrParticipant.prRole
			);

	public Long prId;
	public Integer userId;
	/**
	 * Holds the raw prRole column value as read, with no mapping to a named role.
	 */
	public Integer role;

	public ReportPullRequestParticipant(Long prId, Integer userId, Integer role) {
		this.prId = prId;
		this.userId = userId;
		this.role = role;
	}
}
