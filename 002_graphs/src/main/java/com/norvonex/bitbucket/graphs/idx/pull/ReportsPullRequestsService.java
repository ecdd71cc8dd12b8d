/*
 * Loads stored pull request rows for chart reports, limited to a set of target repositories and to
 * rows created or updated inside a date range. The pie and cumulative reports share one query
 * builder and differ only in the columns fetched and how rows become GraphPullRequest values. The
 * contributions report instead gathers ids, activities, tasks and participants through the query
 * DSL service and joins them by pull request id.
 */
package com.norvonex.bitbucket.graphs.idx.pull;

import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.entity.GraphPullRequest;
import com.norvonex.bitbucket.graphs.entity.PieChartReportView;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequestActivity;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequestParticipant;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequestTask;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.idx.pull.ao.GraphsPullRequestsDao;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;
import com.norvonex.bitbucket.graphs.manager.UserHelper;
import com.norvonex.bitbucket.graphs.service.QueryDslService;
import com.norvonex.bitbucket.graphs.util.AoUtils;
import com.norvonex.bitbucket.graphs.util.DatesRange;
import com.norvonex.bitbucket.graphs.util.Facet;

import java.util.List;
import java.util.stream.Collectors;

import net.java.ao.Query;

public class ReportsPullRequestsService {

    private GraphsPullRequestsDao dao;
    private UserHelper userHelper;
    private DateTimeService dateTimeService;
    private QueryDslService queryDslService;

    public ReportsPullRequestsService(GraphsPullRequestsDao dao,
                                      UserHelper userHelper,
                                      DateTimeService dateTimeService,
                                      QueryDslService queryDslService) {
        this.dao = dao;
        this.userHelper = userHelper;
        this.dateTimeService = dateTimeService;
        this.queryDslService = queryDslService;
    }

    /**
     * Fetches the key columns plus the requested field, then hands those rows and the field name
     * to the pie chart builder.
     */
    public List<GraphPullRequest> getPiePullRequests(List<Integer> repoIds, String field, DatesRange range) {
        return new PieChartReportView.Builder(userHelper)
                .pullRequests(getAoPullRequests(repoIds, range, "ID", "PR_ID", "REPOSITORY_TO_ID", field))
                .field(field)
                .build();
    }

    /**
     * Each row is mapped with a formatter that turns a timestamp into its local date string
     * through the date-time service.
     */
    public List<GraphPullRequest> getCvsMPullRequests(List<Integer> repoIds, DatesRange range) {
        return getAoPullRequests(repoIds, range,
                "ID",
                "PR_ID",
                "STATE_ID",
                "DATE_UPDATED",
                "DATE_CREATED",
                "REPOSITORY_TO_ID")
                .stream()
                .map(aoPullRequest -> new GraphPullRequest(aoPullRequest,
                        ts -> dateTimeService.toLocalDate(ts).toString()))
                .collect(Collectors.toList());
    }

    private List<AoPullRequest> getAoPullRequests(List<Integer> repoIds,
                                                  DatesRange range,
                                                  String... fields) {
        // Parameter order must follow the placeholders: repository ids first, then the two range
        // bounds twice, once for the created test and once for the updated test. For example,
        // repos [3, 7] and range [a, b] give [3, 7, a, b, a, b].
        List<Object> params = Lists.newArrayList();
        params.addAll(repoIds);
        List<Long> dates = range.toMilliRange();
        params.addAll(dates);
        params.addAll(dates);
        // Both bounds are strict, so a row created or updated exactly at a range endpoint can
        // match only through its other date.
        String clause = new StringBuilder()
                .append("REPOSITORY_TO_ID IN (")
                .append(AoUtils.placeholders(repoIds))
                .append(") AND ((")
                .append("DATE_CREATED").append(" > ? AND ")
                .append("DATE_CREATED").append(" < ?)")
                .append(" OR (")
                .append("DATE_UPDATED").append("> ? AND ")
                .append("DATE_UPDATED").append(" < ?))")
                .toString();
        // Only the named columns are selected, with the most recently updated rows first.
        Query query = com.atlassian.bitbucket.ao.AoUtils.newQuery(fields)
                .where(clause, params.toArray())
                .order("DATE_UPDATED DESC");
        List<AoPullRequest> pullRequests = Lists.newArrayList();
        dao.streamPullRequests(query, pullRequests::add);
        return pullRequests;
    }

    public List<GraphPullRequest> getPullRequestsContributions(DatesRange range, List<Integer> repoIds) {
        // Each facet groups its records by prId. Each result is built from the records for one id,
        // in the order the first query returned the ids.
        List<Long> ids = queryDslService.getPullRequests(range, repoIds);
        Facet<ReportPullRequestActivity> activities = Facet.of(queryDslService.getPullRequestsActivities(ids), a -> a.prId);
        Facet<ReportPullRequestTask> tasks = Facet.of(queryDslService.getPullRequestsTasks(ids), t -> t.prId);
        Facet<ReportPullRequestParticipant> participants = Facet.of(queryDslService.getPullRequestsParticipants(ids), p -> p.prId);
        return ids.stream().map(id -> new GraphPullRequest(activities.get(id), tasks.get(id), participants.get(id))).collect(Collectors.toList());
    }
}
