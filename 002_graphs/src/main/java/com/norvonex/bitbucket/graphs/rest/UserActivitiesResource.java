/*
 * Serves one user's activity and a batch of repository descriptions. Looking up a user's
 * activities also records, through RecentlyPeopleService, that the current user viewed that
 * person. This is the same service whose getViewedPeople the people/recent endpoint reads, and the
 * recording happens before the activity is computed. The repositories endpoint turns posted
 * numeric ids into REST repository objects.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.rest.repository.RestRepository;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.norvonex.bitbucket.graphs.idx.commits.GraphsService;
import com.norvonex.bitbucket.graphs.manager.RepositoryHelper;
import com.norvonex.bitbucket.graphs.recent.RecentlyPeopleService;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("user")
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
public class UserActivitiesResource {

    private GraphsService graphsService;

    private RecentlyPeopleService recentlyPeopleService;

    private AuthenticationContext context;

    private RepositoryHelper repositoryHelper;

    private UserService userService;

    public UserActivitiesResource(final GraphsService graphsService,
                                  final AuthenticationContext context,
                                  final RecentlyPeopleService recentlyPeopleService,
                                  final RepositoryHelper repositoryHelper,
                                  final UserService userService) {
        this.graphsService = graphsService;
        this.context = context;
        this.recentlyPeopleService = recentlyPeopleService;
        this.repositoryHelper = repositoryHelper;
        this.userService = userService;
    }

    @GET
    @Path("/activities/{userSlug}")
    public Response contributions(final @PathParam("userSlug") String userSlug) {

        final ApplicationUser user = userService.getUserBySlug(userSlug);

        // An unknown slug gets 400 rather than 404, and nothing is recorded as recently viewed.
        if (user == null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }

        // The view is recorded on every successful lookup, so repeated visits to the same person
        // reach the service each time.
        recentlyPeopleService.addRecentlyPeople(context.getCurrentUser(), user);

        return Response.ok().entity(graphsService.getUserActivity(user)).build();
    }

    @POST
    @Path("/repositories")
    public Response repositories(final List<Integer> ids) {

        // Ids that do not resolve are dropped, so the response can be shorter than the request.
        // For example, posting [1, 2, 99] where 99 matches nothing yields two repositories, in the
        // order of the remaining ids.
        final List<RestRepository> repositories = ids.stream()
                .map(repositoryHelper::getRepository)
                .filter(Optional::isPresent)
                .map(repository ->  repository.map(RestRepository.REST_TRANSFORM).get())
                .collect(Collectors.toList());

        return Response.ok().entity(repositories).build();
    }
}
