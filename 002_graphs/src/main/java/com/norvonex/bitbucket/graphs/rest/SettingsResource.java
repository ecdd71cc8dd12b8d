/*
 * Stores a per-project or per-repository flag for disabling pull requests through
 * GraphsSettingsService. The Project or Repository is injected from the path by the @Context
 * parameter. Both endpoints pass the query value straight through and answer 200 with an empty
 * body.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.bitbucket.graphs.settings.GraphsSettingsService;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("settings")
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@AnonymousAllowed
public class SettingsResource {

    private GraphsSettingsService graphsSettingsService;

    public SettingsResource(final GraphsSettingsService graphsSettingsService) {
        this.graphsSettingsService = graphsSettingsService;
    }

    @GET
    @Path("projects/{projectKey}/pull-requests-settings")
    public Response pullRequestsSettings(@Context final Project project,
                                         final @QueryParam("disablePullRequests") Boolean disablePullRequests) {
        // When disablePullRequests is absent from the query, the Boolean is null and the service
        // receives null.
        graphsSettingsService.setPullRequestsProperty(project, disablePullRequests);

        return Response.ok().build();
    }

    @GET
    @Path("projects/{projectKey}/repos/{repositorySlug}/pull-requests-settings")
    public Response pullRequestsSettings(@Context final Repository repository,
                                         final @QueryParam("disablePullRequests") Boolean disablePullRequests) {
        // Works like the project variant, but the setting is stored against the repository named
        // in the path.
        graphsSettingsService.setPullRequestsProperty(repository, disablePullRequests);

        return Response.ok().build();
    }
}
