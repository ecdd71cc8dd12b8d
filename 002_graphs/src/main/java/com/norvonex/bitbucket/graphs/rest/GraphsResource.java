/*
 * Serves graph data for a project's repositories under projects/{projectKey}/graphs, with
 * anonymous access allowed for the whole class. Two listing endpoints return paged repositories
 * and branches, each starting from items supplied by RepositoryAttributes and adding search
 * results from the platform services. The graph endpoints resolve a list of repositories and take
 * an ETag from the latest indexed commit. They then stream the named graph through a callback
 * built per response from the callbacks map. When nothing is indexed yet, they return index queue
 * counts instead, or an empty GraphViewResponse.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.project.ProjectService;
import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.repository.Ref;
import com.atlassian.bitbucket.repository.RefOrder;
import com.atlassian.bitbucket.repository.RefService;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.repository.RepositoryBranchesRequest;
import com.atlassian.bitbucket.repository.RepositorySearchRequest;
import com.atlassian.bitbucket.repository.RepositoryService;
import com.atlassian.bitbucket.rest.repository.RestBranch;
import com.atlassian.bitbucket.rest.repository.RestRepository;
import com.atlassian.bitbucket.rest.util.JsonStreamingOutput;
import com.atlassian.bitbucket.rest.util.ResponseFactory;
import com.atlassian.bitbucket.rest.util.StatefulJsonWriter;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.google.common.collect.ImmutableMap;
import com.norvonex.bitbucket.graphs.entity.GraphType;
import com.norvonex.bitbucket.graphs.entity.GraphViewResponse;
import com.norvonex.bitbucket.graphs.entity.PageItems;
import com.norvonex.bitbucket.graphs.idx.commits.GraphsIndexQueue;
import com.norvonex.bitbucket.graphs.idx.commits.GraphsService;
import com.norvonex.bitbucket.graphs.idx.commits.QueueTicketType;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.manager.DateTimeService;
import com.norvonex.bitbucket.graphs.manager.RepositoryAttributes;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.output.CommitActivityJsonCallback;
import com.norvonex.bitbucket.graphs.output.PunchcardJsonCallback;
import com.norvonex.bitbucket.graphs.output.RepoActivitiesJsonCallback;
import com.norvonex.bitbucket.graphs.output.RepositoryJsonCallback;
import com.norvonex.bitbucket.graphs.output.StreamingCallback;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

/**
 * Rest api for graphs.
 */
@Path("projects/{projectKey}/graphs")
@Produces("application/json;charset=UTF-8")
@AnonymousAllowed
public class GraphsResource
{
    /**
     * Batch size handed to the punchcard, commit activity and repository callbacks.
     */
    private static final int DEFAULT_BATCH_SIZE = 1000;

    private RepositoryService repositoryService;
    private RepositoryHelper repositoryHelper;
    private RefService refService;
    private GraphsService graphsService;
    private CommitsDao commitsDao;
    private GraphsIndexQueue indexQueue;
    private RepositoryAttributes repositoryAttributes;
    /**
     * Factory per graph type. Each call creates a new callback bound to one response writer, so no
     * callback state is shared between requests. It holds four entries, and only those graph types
     * can be streamed.
     */
    private Map<GraphType, Function<StatefulJsonWriter, StreamingCallback>> callbacks;
    private ProjectService projectService;

    public GraphsResource(
            RepositoryService repositoryService, RepositoryHelper repositoryHelper, RefService refService,
            GraphsService graphsService, CommitsDao commitsDao, GraphsIndexQueue indexQueue,
            RepositoryAttributes repositoryAttributes, DateTimeService dateTimeService, ProjectService projectService)
    {
        this.repositoryService = repositoryService;
        this.repositoryHelper = repositoryHelper;
        this.refService = refService;
        this.graphsService = graphsService;
        this.commitsDao = commitsDao;
        this.indexQueue = indexQueue;
        this.repositoryAttributes = repositoryAttributes;
        // toYearAgo is called inside the lambdas, so the one-year window is computed for each
        // request, not fixed when the resource is constructed.
        callbacks = ImmutableMap.of(GraphType.REPO_ACTIVITY,
                writer -> new RepoActivitiesJsonCallback(dateTimeService, writer, dateTimeService.toYearAgo()),
                GraphType.PUNCHCARD,
                writer -> new PunchcardJsonCallback(dateTimeService, writer, DEFAULT_BATCH_SIZE),
                GraphType.COMMIT_ACTIVITY,
                writer -> new CommitActivityJsonCallback(
                        dateTimeService, writer, dateTimeService.toYearAgo(), DEFAULT_BATCH_SIZE),
                GraphType.REPOSITORY, writer -> new RepositoryJsonCallback(dateTimeService, writer, DEFAULT_BATCH_SIZE));
        this.projectService = projectService;

    }

    @GET
    @Path("repositories")
    public Response repositories(
            @Context Project project,
            @QueryParam("name") String name,
            @Context PageRequest pageRequest)
    {
        // Results start from the attribute-supplied repositories. The search below runs with
        // pageItems.getRequest() rather than the incoming pageRequest.
        PageItems<Repository> pageItems = new PageItems<>(pageRequest, repositoryAttributes.getAllRepositories(project));
        // The name filter comes from an optional query parameter, and the search is limited to
        // repositories whose project name matches this project's.
        RepositorySearchRequest repositoryRequest = new RepositorySearchRequest.Builder()
                .name(name)
                .projectName(project.getName())
                .build();
        pageItems.add(repositoryService.search(repositoryRequest, pageItems.getRequest()));
        return ResponseFactory.ok(pageItems.toRestPage(RestRepository.REST_TRANSFORM))
                .build();
    }

    @GET
    @Path("branches/{repoSlug}")
    public Response branches(
            @PathParam("projectKey") String projectKey,
            @PathParam("repoSlug") String repoSlug,
            @QueryParam("filterText") String filterText,
            @Context PageRequest pageRequest)
    {
        // An unknown project key, or the ALL_REPOSITORIES marker slug, gives an empty 200 response
        // instead of a branch page.
        return Optional.ofNullable(projectService.getByKey(projectKey)).map(project -> {
            if (repoSlug.contentEquals(Constants.ALL_REPOSITORIES)) {
                return ResponseFactory.ok();
            }
            // If the slug does not match a repository, the page holds only the items from
            // getAllBranches.
            PageItems<Branch> pageItems = new PageItems<>(pageRequest, repositoryAttributes.getAllBranches());
            Optional.ofNullable(repositoryService.getBySlug(project.getKey(), repoSlug)).ifPresent(repository -> {
               // Branches are filtered by filterText and ordered by modification.
               RepositoryBranchesRequest branchesRequest = new RepositoryBranchesRequest.Builder(repository)
                       .filterText(filterText)
                       .order(RefOrder.MODIFICATION)
                       .build();
               pageItems.add(refService.getBranches(branchesRequest, pageItems.getRequest()));
            });
            return ResponseFactory.ok(pageItems.toRestPage(RestBranch.REST_TRANSFORM));
        }).orElse(ResponseFactory.ok()).build();
    }

    /**
     * Returns all repositories content in one graph( for all-repositories option).
     */
    @GET
    @Path("{graphName}")
    public Response getGraph(
            @Context Request request,
            @PathParam("projectKey") String projectKey,
            @PathParam("graphName") String graphName)
    {
        // With no slug or ref, getResponse falls back to every repository in the project.
        return getResponse(request, projectKey, graphName, null, null);
    }

    /**
     * Returns only one repository graph content.
     *
     * @param request    - rest request
     * @param projectKey - project key
     * @param graphName  - graph type
     * @param repoSlug   - repository slug
     * @return response
     */
    @GET
    @Path("{graphName}/{repoSlug}")
    public Response getGraph(
            @Context Request request,
            @PathParam("projectKey") String projectKey,
            @PathParam("graphName") String graphName,
            @PathParam("repoSlug") String repoSlug,
            @Nullable @QueryParam("refId") String refId)
    {
        return getResponse(request, projectKey, graphName, repoSlug, refId);
    }

    /**
     * Shared by both getGraph endpoints. It resolves repositories, checks the ETag, then either
     * streams the graph or reports indexing status.
     */
    private Response getResponse(Request request, String projectKey, String graphName, @Nullable String repoSlug, @Nullable String refId)
    {
        // An unknown project gives an empty list. A slug that is found gives a one-element list. A
        // null slug, or one that is not found, falls back to all repositories from
        // repositoryHelper.
        final List<Repository> repositories = Optional.ofNullable(projectService.getByKey(projectKey))
                .map(project -> Optional.ofNullable(repoSlug)
                        .flatMap(slug -> Optional.ofNullable(repositoryService.getBySlug(project.getKey(), slug)))
                        .map(Arrays::asList)
                        .orElseGet(() -> repositoryHelper.getRepositories(project)))
                .orElse(Collections.emptyList());
        if (repositories.isEmpty()) {
            return ResponseFactory.ok(new GraphViewResponse()).build();
        }
        // The ETag is the latest indexed commit for these repositories, so it changes whenever new
        // commits are indexed. An empty result means nothing has been indexed for them yet.
        return commitsDao.getLatestCommit(repositories)
                .map(EntityTag::new)
                .map(eTag -> {
                    // A matching If-None-Match answers 304 before any graph data is read.
                    if (request.evaluatePreconditions(eTag) != null) {
                        return Response.notModified(eTag).build();
                    }
                    Optional<Ref> refOpt;
                    // refId is honoured only when exactly one repository is in scope. Graphs over
                    // several repositories are built with no ref.
                    if (repositories.size() == 1) {
                        refOpt = repositories.stream()
                                .findFirst()
                                .flatMap(repository -> repositoryHelper.resolveRef(repository, refId));
                    }
                    else {
                        refOpt = Optional.empty();
                    }
                    return ResponseFactory
                            .ok(new JsonStreamingOutput()
                            {
                                @Override
                                public void write(StatefulJsonWriter writer) throws IOException, WebApplicationException
                                {
                                    // graphName is parsed and the callback created only when the
                                    // body is written, so each streamed response gets its own
                                    // callback bound to this writer.
                                    GraphType graph = GraphType.fromName(graphName);
                                    graphsService.streamGraph(graph, repositories, refOpt, callbacks.get(graph).apply(writer));
                                }
                            })
                            .tag(eTag).build();
                })
                .orElseGet(() -> {
                    // No commit is indexed yet. If any repository has content, the response
                    // carries the number of repository and ref-change tickets waiting in the index
                    // queue. If every repository is empty, it carries an empty GraphViewResponse.
                    final boolean indexation = repositories.stream()
                            .anyMatch(repository -> !repositoryService.isEmpty(repository));
                    if (indexation) {
                        Integer repos = indexQueue.countInQueue(QueueTicketType.REPOSITORY);
                        Integer refs = indexQueue.countInQueue(QueueTicketType.REF_CHANGE);
                        return ResponseFactory.ok(new GraphViewResponse(repos, refs)).build();
                    }
                    else {
                        return ResponseFactory.ok(new GraphViewResponse()).build();
                    }
                });
    }
}
