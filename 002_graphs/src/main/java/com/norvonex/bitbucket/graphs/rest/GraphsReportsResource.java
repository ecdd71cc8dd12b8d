/*
 * Serves JSON report endpoints under "reports" for either a whole project or a single repository:
 * contributions, resolution time, resolution histograms, top committers, pie breakdowns, cvsm,
 * committer lists and pages of pull requests. Each public endpoint reduces its scope to a list of
 * repository ids and, where needed, a DatesRange parsed from the "from" and "to" strings, then
 * passes them to a private helper that queries a reporting service. Most results are wrapped as
 * {"payload": result}. Pie and cvsm responses go through fromCacheOr, which tags them with an ETag
 * derived from the latest indexed pull request date and only computes the report when the client's
 * copy no longer matches. Top committers is streamed to the client through a punchcard callback
 * instead of being built as one object.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.pull.RestPullRequest;
import com.atlassian.bitbucket.rest.util.JsonStreamingOutput;
import com.atlassian.bitbucket.rest.util.ResponseFactory;
import com.atlassian.bitbucket.rest.util.RestPage;
import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.norvonex.bitbucket.graphs.entity.ReportPullRequest;
import com.norvonex.bitbucket.graphs.idx.commits.ReportsCommitsService;
import com.norvonex.bitbucket.graphs.idx.pull.PullRequestsIndexer;
import com.norvonex.bitbucket.graphs.idx.pull.ReportsPullRequestsService;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;
import com.norvonex.bitbucket.graphs.manager.PullRequestHelper;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.output.PunchcardJsonCallback;
import com.norvonex.bitbucket.graphs.service.QueryDslService;
import com.norvonex.bitbucket.graphs.util.Constants;
import com.norvonex.bitbucket.graphs.util.DatesRange;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("reports")
@Consumes("application/json;charset=UTF-8")
@Produces("application/json;charset=UTF-8")
public class GraphsReportsResource
{
    /**
     * Injected collaborators, assigned once in the constructor and only read afterwards.
     */
    private ReportsPullRequestsService reportsPullRequestsService;
    private ReportsCommitsService reportsCommitsService;
    private PullRequestHelper pullRequestHelper;
    private PullRequestsIndexer pullRequestsIndexer;
    private DateTimeService dateTimeService;
    private RepositoryHelper repositoryHelper;
    private QueryDslService queryDslService;

    public GraphsReportsResource(
            ReportsPullRequestsService reportsPullRequestsService, ReportsCommitsService reportsCommitsService,
            PullRequestHelper pullRequestHelper, PullRequestsIndexer pullRequestsIndexer,
            DateTimeService dateTimeService, RepositoryHelper repositoryHelper, QueryDslService queryDslService)
    {
        this.reportsPullRequestsService = reportsPullRequestsService;
        this.reportsCommitsService = reportsCommitsService;
        this.pullRequestHelper = pullRequestHelper;
        this.pullRequestsIndexer = pullRequestsIndexer;
        this.dateTimeService = dateTimeService;
        this.repositoryHelper = repositoryHelper;
        this.queryDslService = queryDslService;
    }

    @GET
    @Path("projects/{projectKey}/contributions")
    public Response contributionsReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Project project,
            @Context Request request)
    {
        // The "from" and "to" strings are parsed by dateTimeService, so their accepted format and
        // defaults are decided there.
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        // Project scope is whatever ids repositoryHelper returns for the project. Top committers
        // is the one project endpoint that uses a different lookup.
        final List<Integer> repoIds = repositoryHelper.getRepositoriesIds(project);
        return contributionsReport(dates, repoIds);
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/contributions")
    public Response contributionsReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Repository repository,
            @Context Request request)
    {
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        // A single repository becomes a one-element list, so project and repository endpoints can
        // share the same private helper.
        final List<Integer> repoIds = Lists.newArrayList(repository.getId());
        return contributionsReport(dates, repoIds);
    }

    /**
     * Shared by both contributions endpoints. The service result is returned under a single
     * "payload" key.
     */
    private Response contributionsReport(DatesRange dates, List<Integer> repoIds)
    {
        return ResponseFactory.ok(ImmutableMap.of("payload",
                reportsPullRequestsService.getPullRequestsContributions(dates, repoIds))).build();
    }

    @GET
    @Path("projects/{projectKey}/resolution-time")
    public Response projectResolutionTimeReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Project project,
            @Context Request request)
    {
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        final List<Integer> repoIds = repositoryHelper.getRepositoriesIds(project);
        // There is no branch filter at project level, so null is passed, matching the @Nullable
        // branch parameter.
        return resolutionTimeReport(dates, repoIds, null);
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/resolution-time")
    public Response repoResolutionTimeReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @QueryParam("branch") String branch,
            @Context Repository repository,
            @Context Request request)
    {
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        final List<Integer> repoIds = Lists.newArrayList(repository.getId());
        // The branch query parameter is optional; when it is absent, null reaches the query
        // unchanged.
        return resolutionTimeReport(dates, repoIds, branch);
    }

    private Response resolutionTimeReport(DatesRange dates, List<Integer> repoIds, @Nullable String branch)
    {
        return ResponseFactory.ok(ImmutableMap.of("payload",
                queryDslService.getPullRequestsByRepositoryIds(dates, repoIds, branch))).build();
    }

    @GET
    @Path("projects/{projectKey}/resolution-histogram")
    public Response projectResolutionHistogramReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @QueryParam("type") String type,
            @Context Project project,
            @Context Request request)
    {
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        // The type must name a PullRequestState constant, ignoring case, so "merged" becomes
        // MERGED. An unknown name makes valueOf throw IllegalArgumentException, and a missing type
        // makes toUpperCase throw NullPointerException.
        final PullRequestState state = PullRequestState.valueOf(type.toUpperCase());
        final List<Integer> repoIds = repositoryHelper.getRepositoriesIds(project);
        return resolutionHistogramReport(dates, state, repoIds, null);
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/resolution-histogram")
    public Response repoResolutionHistogramReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @QueryParam("type") String type,
            @QueryParam("branch") String branch,
            @Context Repository repository,
            @Context Request request)
    {
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        final PullRequestState state = PullRequestState.valueOf(type.toUpperCase());
        final List<Integer> repoIds = Lists.newArrayList(repository.getId());
        return resolutionHistogramReport(dates, state, repoIds, branch);
    }

    private Response resolutionHistogramReport(DatesRange dates, PullRequestState state, List<Integer> repoIds,
            @Nullable String branch)
    {
        // Same query as the resolution-time report, with the extra state argument restricting it
        // to pull requests in that state.
        return ResponseFactory.ok(ImmutableMap.of("payload",
                queryDslService.getPullRequestsByRepositoryIds(dates, repoIds, state, branch))).build();
    }

    @GET
    @Path("projects/{projectKey}/top-committers")
    public Response projectTopCommittersReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @QueryParam("c") List<Integer> committers,
            @Context Project project,
            @Context Request request)
    {
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        // Unlike the other project endpoints, this one takes its ids from getOriginRepositoriesIds
        // rather than getRepositoriesIds.
        final List<Integer> repoIds = repositoryHelper.getOriginRepositoriesIds(project);
        return committersReport(dates, repoIds, committers);
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/top-committers")
    public Response repoTopCommittersReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Repository repository,
            @QueryParam("c") List<Integer> committers,
            @Context Request request)
    {
        // The repeated "c" query parameter arrives as a list of committer ids and is passed on
        // unchanged.
        final DatesRange dates = dateTimeService.toDatesRange(from, to);
        final List<Integer> repoIds = Lists.newArrayList(repository.getId());
        return committersReport(dates, repoIds, committers);
    }

    /**
     * Returns a streaming body. write runs only when the response is serialised, so commits are
     * read from the service and written batch by batch while the response is sent. The 1000 passed
     * to the callback matches GraphsResource's DEFAULT_BATCH_SIZE.
     */
    private Response committersReport(DatesRange range, List<Integer> repoIds, List<Integer> committersIds)
    {
        return ResponseFactory.ok(new JsonStreamingOutput()
        {
            @Override
            public void write(StatefulJsonWriter writer) throws IOException, WebApplicationException
            {
                reportsCommitsService.streamCommits(range, repoIds, committersIds,
                        new PunchcardJsonCallback(dateTimeService, writer, 1000));
            }
        }).build();
    }


    @GET
    @Path("projects/{projectKey}/pie")
    public Response projectPieReport(
            @QueryParam("type") String type,
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Project project,
            @Context Request request)
    {
        final List<Integer> repoIds = repositoryHelper.getRepositoriesIds(project);
        // The project key is the unique part of the cache tag. The pie provider is created here,
        // but its lambda runs only when the cached copy is stale.
        return fromCacheOr(request, project.getKey(), repoIds, getPieProvider(type, from, to));
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/pie")
    public Response repoPieReport(
            @QueryParam("type") String type,
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Repository repository,
            @Context Request request)
    {
        final List<Integer> repoIds = Lists.newArrayList(repository.getId());
        // The repository slug is the unique part of the tag. The id list is also appended, so
        // equal slugs in different projects still give different tags.
        return fromCacheOr(request, repository.getSlug(), repoIds, getPieProvider(type, from, to));
    }

    @GET
    @Path("projects/{projectKey}/cvsm")
    public Response projectCvsmReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Project project,
            @Context Request request)
    {
        final List<Integer> repoIds = repositoryHelper.getRepositoriesIds(project);
        // Same caching path as the pie report, with the cvsm provider.
        return fromCacheOr(request, project.getKey(), repoIds, getCvsmProvider(from, to));
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/cvsm")
    public Response repoCvsmReport(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Repository repository,
            @Context Request request)
    {
        final List<Integer> repoIds = Lists.newArrayList(repository.getId());
        // Same caching path as the project cvsm report, using the slug and the single repository
        // id as the tag parts.
        return fromCacheOr(request, repository.getSlug(), repoIds, getCvsmProvider(from, to));
    }

    /**
     * Anonymous POST returning the committers across every repository of the project for the given
     * dates.
     */
    @POST
    @AnonymousAllowed
    @Path("projects/{projectKey}/committers")
    public Response committers(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @Context Project project)
    {
        return committers(repositoryHelper.getRepositoriesIds(project), dateTimeService.toDatesRange(from, to));
    }

    @POST
    @AnonymousAllowed
    @Path("projects/{projectKey}/repos/{repositorySlug}/committers")
    public Response committers(
            @QueryParam("from") String from,
            @QueryParam("to") String to,
            @PathParam("repositorySlug") String repoSlug,
            @Context Project project)
    {
        // The ALL_REPOSITORIES marker slug widens the request to the whole project, giving the
        // same result as the project-level endpoint.
        if (repoSlug.contentEquals(Constants.ALL_REPOSITORIES)) {
            return committers(repositoryHelper.getRepositoriesIds(project), dateTimeService.toDatesRange(from, to));
        }
        // An unknown slug yields 200 with an empty JSON list rather than an error status.
        Optional<Repository> repo = repositoryHelper.getRepository(project, repoSlug);
        return repo.map(repository -> Collections.singletonList(repository.getId()))
                .map(ids -> committers(ids, dateTimeService.toDatesRange(from, to)))
                .orElse(Response.ok(Collections.emptyList()).build());
    }

    /**
     * Unlike the report endpoints, the service result is returned as is, without a "payload"
     * wrapper.
     */
    private Response committers(List<Integer> repoIds, DatesRange range)
    {
        return Response.ok(reportsCommitsService.getCommitters(repoIds, range)).build();
    }

    /**
     * The body is a list of id sets that is passed straight to the service, with no scope lookup
     * or date range.
     */
    @POST
    @Path("committers")
    public Response committers(List<Set<Integer>> ids)
    {
        return Response.ok(reportsCommitsService.getCommitters(ids)).build();
    }

    /**
     * Turns the posted pull request references into a REST page. The page counts as the last one
     * when fewer requests were posted than the page limit: with limit 25, 10 requests give a last
     * page, while 25 do not.
     */
    @POST
    @Path("pull-requests")
    public Response pullRequests(
            List<ReportPullRequest> requests,
            @Context PageRequest pageRequest)
    {
        final List<PullRequest> pullRequests = pullRequestHelper.toPullRequests(requests);
        final RestPage result = new RestPage(PageUtils.createPage(pullRequests, requests.size() < pageRequest.getLimit(),
                pageRequest), RestPullRequest.REST_TRANSFORM);
        return Response.ok(result).build();
    }


    /**
     * Builds the tag from the latest indexed date's string, then uniquePart, then the list's
     * toString. For example, date D, key "PRJ" and ids [1, 2] give D + "PRJ" + "[1, 2]". A newer
     * indexing date therefore changes every tag, so clients refetch. With no indexed date, a fixed
     * tag without scope or ids is used.
     */
    private Response fromCacheOr(Request request,
            String uniquePart,
            List<Integer> repoIds,
            Function<List<Integer>, Object> provider)
    {
        final EntityTag tag = pullRequestsIndexer.getLatestIndexedDate()
                .map(dt -> dt.toString() + uniquePart + repoIds)
                .map(EntityTag::new)
                .orElse(new EntityTag(""));

        // evaluatePreconditions returns a builder only when the client's If-None-Match matches the
        // tag. That case answers 304 without running the provider. Otherwise the provider computes
        // the body and the same tag is attached.
        return request.evaluatePreconditions(tag) != null ?
                Response.notModified(tag).build() : Response.ok(provider.apply(repoIds)).tag(tag).build();
    }

    /**
     * Both the type lookup and the date parsing happen inside the lambda. An invalid type or range
     * therefore surfaces only when the report is actually computed, not on a 304.
     */
    private Function<List<Integer>, Object> getPieProvider(
            String type,
            String from,
            String to)
    {
        return repoIds -> ImmutableMap.of(
                "payload", reportsPullRequestsService.getPiePullRequests(
                        repoIds,
                        getField(type),
                        dateTimeService.toDatesRange(from, to)
                )
        );
    }

    private Function<List<Integer>, Object> getCvsmProvider(
            String from,
            String to)
    {
        // Like the pie provider, dates are parsed only when the lambda runs on a cache miss.
        return repoIds -> ImmutableMap.of(
                "payload",
                reportsPullRequestsService.getCvsMPullRequests(repoIds, dateTimeService.toDatesRange(from, to)));
    }

    /**
     * Maps a statistic type to the pull request column it groups by, using exact, case-sensitive
     * matches on five names. Any other value throws IllegalArgumentException, and a null type
     * throws from contentEquals.
     */
    private static String getField(String type)
    {
        if (type.contentEquals("author")) {
            return AoPullRequest.AUTHOR_COLUMN;
        }
        else if (type.contentEquals("source")) {
            return AoPullRequest.FROM_BRANCH_COLUMN;
        }
        else if (type.contentEquals("destination")) {
            return AoPullRequest.TO_BRANCH_COLUMN;
        }
        else if (type.contentEquals("state")) {
            return AoPullRequest.STATE_ID_COLUMN;
        }
        else if (type.contentEquals("reviewer")) {
            return AoPullRequest.REVIEWERS_COLUMN;
        }
        else {
            throw new IllegalArgumentException("Unknown statistic type");
        }
    }
}
