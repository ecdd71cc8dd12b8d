/*
 * REST endpoints under contributors that turn contributor ids into identities and details. resolve
 * sends ids to ContributorsIdsHelper, and details sends groups of ids to
 * ContributorsDetailsHelper. enrich chains the two by feeding the result of resolveIds straight
 * into getDetails. users loads platform users by id and adds avatar links. Only users lacks
 * anonymous access.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.avatar.AvatarRequest;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.rest.enrich.AvatarEnricher;
import com.atlassian.bitbucket.rest.user.RestApplicationUser;
import com.atlassian.bitbucket.rest.util.ResponseFactory;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.norvonex.bitbucket.graphs.aliases.ContributorsIdsHelper;
import com.norvonex.bitbucket.graphs.manager.ContributorsDetailsHelper;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

@Path("contributors")
@Consumes("application/json;charset=UTF-8")
@Produces("application/json;charset=UTF-8")
public class ContributorsResource {

    private ContributorsIdsHelper idsHelper;
    private ContributorsDetailsHelper detailsHelper;
    private UserService userService;
    private AvatarEnricher avatarEnricher;
    private NavBuilder navBuilder;

    public ContributorsResource(ContributorsIdsHelper idsHelper,
                                ContributorsDetailsHelper detailsHelper,
                                UserService userService,
                                AvatarEnricher avatarEnricher,
                                NavBuilder navBuilder) {
        this.idsHelper = idsHelper;
        this.detailsHelper = detailsHelper;
        this.userService = userService;
        this.avatarEnricher = avatarEnricher;
        this.navBuilder = navBuilder;
    }

    @POST
    @AnonymousAllowed
    @Path("/resolve")
    public Response resolve(Set<Integer> ids) {
        return ResponseFactory.ok(idsHelper.resolveIds(ids)).build();
    }

    @POST
    @AnonymousAllowed
    @Path("/details")
    public Response details(List<Set<Integer>> contributorsIds) {
        // Takes a list of id sets, one set per contributor, the same shape that resolveIds
        // returns.
        return ResponseFactory.ok(detailsHelper.getDetails(contributorsIds)).build();
    }

    @POST
    @AnonymousAllowed
    @Path("/enrich")
    public Response enrich(Set<Integer> ids) {
        // Does in one request what resolve followed by details would do with its result.
        return ResponseFactory.ok(detailsHelper.getDetails(idsHelper.resolveIds(ids))).build();
    }

    @POST
    @Path("/users")
    public Response users(Set<Integer> ids) {
        // Avatar links use https when the base URL does; 48 is the requested avatar size.
        final AvatarRequest request = new AvatarRequest(navBuilder.buildBaseUrl().startsWith("https"), 48);
        // peek runs as each user is collected, so every returned user carries its avatar before
        // the response is built.
        final List<RestApplicationUser> users = userService.getUsersById(ids, true)
                .stream()
                .map(RestApplicationUser::new)
                .peek(user -> avatarEnricher.enrich(user, request))
                .collect(Collectors.toList());
        return ResponseFactory.ok(users).build();
    }

}
