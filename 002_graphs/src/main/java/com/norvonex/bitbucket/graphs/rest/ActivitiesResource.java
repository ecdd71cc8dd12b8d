/*
 * REST endpoints under activities that turn commit activity into ContributionActivityView lists.
 * The specifics endpoint builds views straight from activities posted by the client. The two
 * commits endpoints work out a date range and a set of repository ids: a project's origin
 * repositories, or one repository. Both then use one private method that queries indexed commits
 * by date, repository and contributor, trims them to a page, drops duplicate hashes and merge
 * commits, and builds views with the same ContributionsActivityView builder.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.markup.MarkupService;
import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.util.RestPage;
import com.atlassian.bitbucket.util.DateFormatter;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivityView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionsActivityView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.MinimalActivity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoCommit;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.manager.ActivitiesService;
import com.norvonex.bitbucket.graphs.manager.AvatarHelper;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.util.CommitsUtil;
import com.norvonex.bitbucket.graphs.util.DatesRange;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import net.java.ao.Query;

import static com.atlassian.bitbucket.ao.AoUtils.newQuery;
import static com.atlassian.bitbucket.ao.AoUtils.restrict;
import static com.google.common.collect.Lists.newArrayList;
import static com.norvonex.bitbucket.graphs.util.AoUtils.placeholders;
import static com.norvonex.bitbucket.graphs.util.CommitsUtil.distinctByHash;
import static java.util.stream.Collectors.toList;

@Path("activities")
@Produces("application/json;charset=UTF-8")
public class ActivitiesResource {

    private AvatarHelper avatarHelper;
    private DateFormatter dateFormatter;
    private MarkupService markupService;
    private ActivitiesService activitiesService;
    private DateTimeService dateTimeService;
    private RepositoryHelper repositoryHelper;
    private CommitsDao commitsDao;

    public ActivitiesResource(AvatarHelper avatarHelper,
                              DateFormatter dateFormatter,
                              MarkupService markupService,
                              ActivitiesService activitiesService,
                              DateTimeService dateTimeService,
                              RepositoryHelper repositoryHelper,
                              CommitsDao commitsDao) {
        this.avatarHelper = avatarHelper;
        this.dateFormatter = dateFormatter;
        this.markupService = markupService;
        this.activitiesService = activitiesService;
        this.dateTimeService = dateTimeService;
        this.repositoryHelper = repositoryHelper;
        this.commitsDao = commitsDao;
    }

    @POST
    @Path("/specifics")
    @AnonymousAllowed
    public Response getUserContributionsView(List<MinimalActivity> activities) {
        List<ContributionActivityView> contributionsActivityView = new ContributionsActivityView.Builder(dateFormatter,
                avatarHelper,
                markupService,
                activitiesService)
                .activities(activities)
                .build();
        return Response.ok().entity(contributionsActivityView).build();
    }

    @POST
    @Path("projects/{projectKey}/commits")
    public Response commits(List<Integer> authors,
                            @QueryParam("from") String from,
                            @QueryParam("to") String to,
                            @Context Project project,
                            @Context PageRequest request) {
        // Project scope covers the ids from getOriginRepositoriesIds. If there are none, the
        // shared method returns an empty page.
        return this.commits(authors,
                dateTimeService.toDatesRange(from, to),
                repositoryHelper.getOriginRepositoriesIds(project),
                request);
    }

    @POST
    @Path("projects/{projectKey}/repos/{repositorySlug}/commits")
    public Response commits(List<Integer> authors,
                            @QueryParam("from") String from,
                            @QueryParam("to") String to,
                            @Context Repository repository,
                            @Context PageRequest request) {
        // Repository scope wraps a single id in a list, so repoIds is never empty on this path.
        return this.commits(authors,
                dateTimeService.toDatesRange(from, to),
                newArrayList(repository.getId()),
                request);
    }

    /**
     * Both commits endpoints end here. Authors are contributor ids posted in the request body, and
     * the result is a RestPage of views.
     */
    private Response commits(List<Integer> authors,
                             DatesRange range,
                             List<Integer> repoIds,
                             PageRequest request) {
        // Either list being empty returns an empty page early, which also avoids building an IN ()
        // clause with no placeholders.
        if (authors.isEmpty() || repoIds.isEmpty()) {
            return Response
                    .ok()
                    .entity(new RestPage<>(PageUtils.createEmptyPage(request)))
                    .build();
        }
        // Values must follow the placeholder order of the where clause. The toMilliRange values
        // fill the two DATE bounds, then come the repository ids, then the author ids. For repoIds
        // [4, 9] and authors [2], the array is [range values..., 4, 9, 2].
        List<Object> params = newArrayList();
        params
                .addAll(range.toMilliRange());
        params
                .addAll(repoIds);
        params
                .addAll(authors);
        // Both date bounds are exclusive, and rows come back newest first. restrict applies the
        // page request to the query.
        Query query = restrict(newQuery("ID", "CONTRIBUTOR_ID", "DATE", "HASH_ID", "REPOSITORY_ID", "PARENT_HASH_IDS")
                        .where("DATE > ? AND DATE"
                                + " < ? AND REPOSITORY_ID IN (" + placeholders(repoIds) + ") AND "
                                + "CONTRIBUTOR_ID IN (" + placeholders(authors) + ")", params.toArray())
                        .order("DATE DESC"),
                request);
        List<AoCommit> commitsUnsafe = commitsDao.getRawCommits(query);
        // Any row past request.getLimit() is cut off here and only shows that more pages exist.
        // Duplicate-hash and merge-commit filtering happens after the cut, so a page can hold
        // fewer views than the limit.
        List<MinimalActivity> activities = commitsUnsafe
                .subList(0, Math.min(commitsUnsafe.size(), request.getLimit()))
                .stream()
                .filter(distinctByHash().and(commit -> !CommitsUtil.isMergeCommit(commit)))
                .map(MinimalActivity::of)
                .collect(toList());
        List<ContributionActivityView> views = new ContributionsActivityView.Builder(dateFormatter,
                avatarHelper,
                markupService,
                activitiesService)
                .activities(activities)
                .build();
        // The page is last when no more rows than the limit came back. For example, a limit of 25
        // with 26 rows gives 25 commits before filtering and signals a further page.
        return Response
                .ok()
                .entity(new RestPage<>(PageUtils.createPage(views, commitsUnsafe.size() <= request.getLimit(), request)))
                .build();
    }

}
