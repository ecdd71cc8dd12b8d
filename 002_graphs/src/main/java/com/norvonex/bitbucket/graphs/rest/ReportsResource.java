/*
 * Serves per-repository reports and allows anonymous access. The file-contributors report depends
 * on the license check: without it, only a GraphViewResponse flagged false is returned. With it,
 * blame entries for one file at one commit are fetched through ContentService and handed to a
 * FileContributorsView builder together with the contributor DAO and the id helper. The
 * pull-requests report resolves the project, repository and ref from the request, then groups the
 * indexed pull requests by author id. It maps those authors to Bitbucket users and stored
 * contributors and returns one activity per pull request under an "activities" key.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.content.Blame;
import com.atlassian.bitbucket.content.ContentService;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageUtils;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.norvonex.bitbucket.graphs.aliases.ContributorsIdsHelper;
import com.norvonex.bitbucket.graphs.entity.GraphViewResponse;
import com.norvonex.bitbucket.graphs.entity.contributors.file.FileContributorsView;
import com.norvonex.bitbucket.graphs.entity.contributors.user.ContributionActivity;
import com.norvonex.bitbucket.graphs.entity.contributors.user.pull.PullRequestActivity;
import com.norvonex.bitbucket.graphs.idx.commits.ao.AoContributor;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;
import com.norvonex.bitbucket.graphs.manager.ContributorsDetailsHelper;
import com.norvonex.bitbucket.graphs.manager.PullRequestHelper;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.manager.UserHelper;
import com.norvonex.bitbucket.graphs.marketplace.license.GraphsLicenseManager;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

@Path("projects/{projectKey}/repos/{repositorySlug}/reports")
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@AnonymousAllowed
public class ReportsResource {
    private ContentService contentService;
    private UserHelper userHelper;
    private ContributorsDetailsHelper detailsHelper;
    private GraphsLicenseManager licenseManager;
    private PullRequestHelper pullRequestHelper;
    private CommitsDao commitsDao;
    private RepositoryHelper repositoryHelper;
    private ContributorsIdsHelper idsHelper;
    private ProjectService projectService;

    public ReportsResource(final ContentService contentService,
                           final UserHelper userHelper,
                           final ContributorsDetailsHelper detailsHelper,
                           final GraphsLicenseManager licenseManager,
                           final PullRequestHelper pullRequestHelper,
                           final CommitsDao commitsDao,
                           final RepositoryHelper repositoryHelper,
                           final ContributorsIdsHelper idsHelper,
                           final ProjectService projectService) {
        this.contentService = contentService;
        this.userHelper = userHelper;
        this.detailsHelper = detailsHelper;
        this.licenseManager = licenseManager;
        this.pullRequestHelper = pullRequestHelper;
        this.commitsDao = commitsDao;
        this.repositoryHelper = repositoryHelper;
        this.idsHelper = idsHelper;
        this.projectService = projectService;
    }

    @GET
    @Path("file-contributors")
    public Response getFileContributors(@Context final Repository repository,
                                        @QueryParam("changesetId") final String changesetId,
                                        @QueryParam("filePath") final String filePath) {
        // An unlicensed instance still gets HTTP 200, so clients must read the flag in the body
        // rather than the status code.
        if (!licenseManager.isFeaturedLicense()) {
            return Response.ok(new GraphViewResponse(false)).build();
        }
        // Blame is fetched before the builder runs, so a failure in the reflective lookup surfaces
        // as a RuntimeException from blames rather than as a response body.
        FileContributorsView contributors = new FileContributorsView.Builder(detailsHelper, commitsDao, idsHelper)
                .blames(blames(repository, changesetId, filePath))
                .build();
        return Response.ok().entity(new GraphViewResponse(contributors)).build();
    }

    @GET
    @Path("pull-requests")
    public Response getPullRequests(@PathParam("projectKey") String projectKey,
                                    @PathParam("repositorySlug") String repoSlug,
                                    @QueryParam("refId") String refId,
                                    @Context final Request request) {
        // Resolution falls back in stages. An unknown project key gives an empty list. A known
        // project whose slug does not resolve gives the pull requests of all the project's
        // repositories. A resolved repository gives its own pull requests, and the ref passed is
        // null when refId does not resolve.
        final List<AoPullRequest> source = Optional.ofNullable(projectService.getByKey(projectKey))
                .map(project -> repositoryHelper.getRepository(project, repoSlug)
                        .map(repository -> pullRequestHelper.findPullRequests(repository,
                                repositoryHelper.resolveRef(repository, refId).orElse(null)))
                        .orElseGet(() -> pullRequestHelper.findPullRequests(repositoryHelper.getRepositories(project))))
                .orElseGet(Collections::emptyList);
        final List<ContributionActivity> views = Lists.newArrayList();
        // Grouping keeps every pull request, so an author with three pull requests becomes one key
        // with three values. The immutable multimap built here rejects a null author id.
        final ListMultimap<Integer, AoPullRequest> pullRequests =
                Multimaps.index(source, AoPullRequest::getAuthorId);
        // Returning early skips the user and contributor lookups when nothing matched.
        if (pullRequests.isEmpty()) {
            return Response.ok(ImmutableMap.of("activities", Collections.emptyList())).build();
        }
        // Activities are built only for users present in this map. Pull requests whose author has
        // no entry here do not appear in the response.
        final Map<ApplicationUser, AoContributor> contributors =
                commitsDao.getAoContributors(userHelper.getUsers(pullRequests.keySet()));
        // Each user is matched back to the grouped pull requests through user.getId(), which must
        // equal the author id used as the grouping key. Each activity, however, carries the
        // contributor's own ID.
        contributors.forEach((user, contributor) ->
                views.addAll(Lists.transform(pullRequests.get(user.getId()),
                        pullRequest -> new PullRequestActivity(contributor.getID(), pullRequest))));
        return Response.ok(ImmutableMap.of("activities", views)).build();
    }

    /**
     * Makes a single request for up to 5000 blame entries starting at offset 0 for filePath at
     * commitId.
     */
    private List<Blame> blames(Repository repository, String commitId, String filePath) {
        try {
            // getBlame is looked up reflectively: it returns a List or a Page depending on the Bitbucket version
            Method method = contentService.getClass().getMethod("getBlame",
                    Repository.class, String.class, String.class, PageRequest.class);
            // An exception thrown by getBlame itself arrives wrapped in InvocationTargetException,
            // so it ends up as the cause of the cause of the RuntimeException thrown below.
            Object result = method.invoke(contentService, repository, commitId, filePath, PageUtils.newRequest(0, 5000));
            // The unchecked casts assume the elements are Blame. A Page is copied into a new list
            // through its stream, so callers always receive a List.
            return result instanceof List ? (List) result :
                    ((Page<Blame>) result).stream().collect(Collectors.toList());
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }
}
