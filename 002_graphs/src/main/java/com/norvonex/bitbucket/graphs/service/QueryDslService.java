/*
 * Runs read-only reporting queries over pull request, participant, activity and task tables with
 * Querydsl SQL, returning projections defined on the entity classes. Every query goes through one
 * SQLQueryFactory, built lazily on first use from the Active Objects database type and the data
 * source of the tenant current at that moment, then reused. Date filters take the first two values
 * of DatesRange.toMilliRange as inclusive lower and upper timestamp bounds. getPullRequests
 * returns pull request ids of the kind the participant and activity lookups accept.
 */
package com.norvonex.bitbucket.graphs.service;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.activeobjects.spi.TenantAwareDataSourceProvider;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.tenancy.api.TenantContext;
import com.querydsl.core.types.dsl.BooleanExpression;
import com.querydsl.sql.Configuration;
import com.querydsl.sql.H2Templates;
import com.querydsl.sql.HSQLDBTemplates;
import com.querydsl.sql.MySQLTemplates;
import com.querydsl.sql.OracleTemplates;
import com.querydsl.sql.PostgreSQLTemplates;
import com.querydsl.sql.SQLQueryFactory;
import com.querydsl.sql.SQLServerTemplates;
import com.querydsl.sql.SQLTemplates;
import com.norvonex.bitbucket.graphs.entity.GraphPullRequest;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequestActivity;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequestParticipant;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequestTask;
import com.norvonex.bitbucket.graphs.querydsl.QStaActivity;
import com.norvonex.bitbucket.graphs.querydsl.QStaPrActivity;
import com.norvonex.bitbucket.graphs.querydsl.QStaPrParticipant;
import com.norvonex.bitbucket.graphs.querydsl.QStaPullRequest;
import com.norvonex.bitbucket.graphs.querydsl.QStaTask;
import com.norvonex.bitbucket.graphs.util.DatesRange;

import java.sql.Timestamp;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.sql.DataSource;

@SuppressWarnings("NullableProblems")
public class QueryDslService {
    private final TenantAwareDataSourceProvider dataSourceProvider;
    private final TenantContext tenantContext;
    private final ActiveObjects ao;

    /**
     * volatile is needed for the double-checked locking in getSqlQueryFactory, so other threads
     * see the factory only once it is fully constructed.
     */
    private volatile SQLQueryFactory sqlQueryFactory;

    public QueryDslService(TenantAwareDataSourceProvider dataSourceProvider, TenantContext tenantContext, ActiveObjects ao) {
        this.dataSourceProvider = dataSourceProvider;
        this.tenantContext = tenantContext;
        this.ao = ao;
    }

    public List<GraphPullRequest> getPullRequestsByRepositoryIds(DatesRange dates, List<Integer> repoIds, @Nullable String branch) {
        // Converts the range's millisecond bounds to SQL timestamps. Index 0 is the start and
        // index 1 the end, and the between below includes both.
        List<Timestamp> timestamps = dates.toMilliRange().stream().map(Timestamp::new).collect(Collectors.toList());

        // Matches only merged or declined pull requests whose target repository is in repoIds and
        // whose close time falls in the range, so open ones never match.
        BooleanExpression defaultExpression = QStaPullRequest.staPullRequest.toRepositoryId.in(repoIds)
                .and(QStaPullRequest.staPullRequest.prState.in(PullRequestState.MERGED.getId(), PullRequestState.DECLINED.getId()))
                .and(QStaPullRequest.staPullRequest.closedTimestamp.between(timestamps.get(0), timestamps.get(1)));

        // A null branch leaves the filter as it is; otherwise the target branch column must equal
        // the given value exactly.
        BooleanExpression whereExpression = Optional.ofNullable(branch)
                .map(branchName -> defaultExpression.and(
                        QStaPullRequest.staPullRequest.toBranchFqn.eq(branchName)
                ))
                .orElse(defaultExpression);

        // Rows come ordered by last update, newest first.
        return getSqlQueryFactory().select(GraphPullRequest.projectionResolutionTime)
                .from(QStaPullRequest.staPullRequest)
                .where(whereExpression)
                .orderBy(QStaPullRequest.staPullRequest.updatedTimestamp.desc())
                .fetch();
    }


    /**
     * Same filter as the other overload, but for one given state and with the histogram
     * projection. The close-time bound applies whatever state is passed.
     */
    public List<GraphPullRequest> getPullRequestsByRepositoryIds(DatesRange dates, List<Integer> repoIds, PullRequestState state, @Nullable String branch) {
        List<Timestamp> timestamps = dates.toMilliRange().stream().map(Timestamp::new).collect(Collectors.toList());

        BooleanExpression defaultExpression = QStaPullRequest.staPullRequest.toRepositoryId.in(repoIds)
                .and(QStaPullRequest.staPullRequest.prState.eq(state.getId()))
                .and(QStaPullRequest.staPullRequest.closedTimestamp.between(timestamps.get(0), timestamps.get(1)));

        BooleanExpression whereExpression = Optional.ofNullable(branch)
                .map(branchName -> defaultExpression.and(
                        QStaPullRequest.staPullRequest.toBranchFqn.eq(branchName)
                ))
                .orElse(defaultExpression);

        return getSqlQueryFactory().select(GraphPullRequest.projectionResolutionHistogram)
                .from(QStaPullRequest.staPullRequest)
                .where(whereExpression)
                .orderBy(QStaPullRequest.staPullRequest.updatedTimestamp.desc())
                .fetch();
    }

    public List<Long> getPullRequests(DatesRange range, List<Integer> repoIds) {
        // Unlike the methods above, this filters on creation time and on any state, returning only
        // ids.
        List<Timestamp> timestamps = range.toMilliRange().stream().map(Timestamp::new).collect(Collectors.toList());

        return getSqlQueryFactory().select(QStaPullRequest.staPullRequest.id)
                .from(QStaPullRequest.staPullRequest)
                .where(QStaPullRequest.staPullRequest.toRepositoryId.in(repoIds)
                        .and(QStaPullRequest.staPullRequest.createdTimestamp.between(timestamps.get(0), timestamps.get(1))))
                .orderBy(QStaPullRequest.staPullRequest.updatedTimestamp.desc())
                .fetch();
    }

    public List<ReportPullRequestParticipant> getPullRequestsParticipants(List<Long> pullRequestsIds) {
        return getSqlQueryFactory()
            .select(ReportPullRequestParticipant.projection)
            .from(QStaPrParticipant.staPrParticipant)
            .where(QStaPrParticipant.staPrParticipant.prId.in(pullRequestsIds))
            .fetch();
    }

    public List<ReportPullRequestActivity> getPullRequestsActivities(List<Long> pullRequestsIds) {
        // Left joins keep each activity link even when its pull request or activity row is
        // missing, leaving those columns null. Results are ordered newest activity first.
        return getSqlQueryFactory()
            .select(ReportPullRequestActivity.projection)
            .from(QStaPrActivity.staPrActivity)
            .leftJoin(QStaPullRequest.staPullRequest).on(QStaPullRequest.staPullRequest.id.eq(QStaPrActivity.staPrActivity.prId))
            .leftJoin(QStaActivity.staActivity).on(QStaPrActivity.staPrActivity.activityId.eq(QStaActivity.staActivity.id))
            .where(QStaPrActivity.staPrActivity.prId.in(pullRequestsIds))
            .orderBy(QStaActivity.staActivity.createdTimestamp.desc())
            .fetch();
    }

    /**
     * Filters tasks on their context id, so the list holds context ids.
     */
    public List<ReportPullRequestTask> getPullRequestsTasks(List<Long> contexts) {
        return getSqlQueryFactory()
            .select(ReportPullRequestTask.projection)
            .from(QStaTask.staTask)
            .where(QStaTask.staTask.contextId.in(contexts))
            .fetch();
    }

    /**
     * The unsynchronized null check keeps the common path lock-free. The second check inside the
     * lock stops two threads that both saw null from building two factories. Tenant and data
     * source are read only on this first build, so later calls keep using them.
     */
    private SQLQueryFactory getSqlQueryFactory() {
        if (sqlQueryFactory == null) {
            synchronized (this) {
                if (sqlQueryFactory == null) {
                    DatabaseType databaseType = ao.moduleMetaData().getDatabaseType();
                    DataSource dataSource = dataSourceProvider.getDataSource(tenantContext.getCurrentTenant());

                    sqlQueryFactory = new SQLQueryFactory(new Configuration(getTemplates(databaseType)), dataSource);
                }
            }
        }

        return sqlQueryFactory;
    }

    /**
     * Picks the Querydsl SQL dialect for the Active Objects database type. Any other type reaches
     * the IllegalArgumentException after the switch.
     */
    private SQLTemplates getTemplates(DatabaseType databaseType) {
        switch (databaseType) {
            case MYSQL:
                return new MySQLTemplates();
            case POSTGRESQL:
                return new PostgreSQLTemplates();
            case ORACLE:
                return new OracleTemplates();
            case MS_SQL:
                return new SQLServerTemplates();
            case H2:
                return new H2Templates();
            case HSQL:
                return new HSQLDBTemplates();
        }
        throw new IllegalArgumentException("Unsupported database type");
    }
}
