/*
 * REST endpoints under emails for listing, removing and adding email aliases on a user.
 * processedUser decides which user each call acts on: the current user, or the user named by the
 * slug when the caller has global ADMIN permission. When that gives no user, the response is 204
 * No Content. Adding first checks whether the email already belongs to a user and, if so, reports
 * it through AddAliasFailResponse instead of adding.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.nav.NavBuilder;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.rest.util.ResponseFactory;
import com.atlassian.bitbucket.rest.util.RestPage;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.SimplePerson;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.bitbucket.util.PageRequest;
import com.norvonex.bitbucket.graphs.aliases.ContributorAliasesService;
import com.norvonex.bitbucket.graphs.entity.aliases.AddAliasFailResponse;
import com.norvonex.bitbucket.graphs.manager.UserHelper;

import java.util.Optional;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.apache.commons.lang.StringUtils;

@Path("emails")
@Consumes("application/json;charset=UTF-8")
@Produces("application/json;charset=UTF-8")
public class ContributorAliasesResource {

    private ContributorAliasesService aliasesService;

    private AuthenticationContext context;
    private UserHelper userHelper;
    private NavBuilder navBuilder;
    private UserService userService;
    private PermissionService permissionService;

    public ContributorAliasesResource(ContributorAliasesService aliasesService,
                                      AuthenticationContext context,
                                      UserHelper userHelper,
                                      NavBuilder navBuilder,
                                      UserService userService,
                                      PermissionService permissionService) {
        this.aliasesService = aliasesService;
        this.context = context;
        this.userHelper = userHelper;
        this.navBuilder = navBuilder;
        this.userService = userService;
        this.permissionService = permissionService;
    }

    @GET
    public Response getEmailAliases(@Context PageRequest request,
                                    @QueryParam("user") String slug) {
        // The request's page settings pass straight through to getEmailAliases for the resolved
        // user.
        return processedUser(slug)
                .map(user -> ResponseFactory.ok(new RestPage<>(aliasesService.getEmailAliases(user, request))))
                .orElse(Response.noContent()).build();
    }

    @DELETE
    public Response removeEmailAlias(@QueryParam("email") String email,
                                     @QueryParam("user") String slug) {
        return processedUser(slug)
                .map(user -> {
                    // Success is a 200 with no body.
                    aliasesService.removeEmailAlias(user, email);
                    return ResponseFactory.ok();
                })
                .orElse(Response.noContent())
                .build();
    }

    @PUT
    public Response addEmailAlias(@QueryParam("email") String email,
                                  @QueryParam("user") String slug) {
        // An email that already matches a user gives a 200 whose AddAliasFailResponse carries that
        // user's display name and absolute profile link. processedUser is not consulted in that
        // case.
        return userHelper
                .findUserByEmail(email)
                .map(user -> ResponseFactory.ok(new AddAliasFailResponse(user.getDisplayName(), navBuilder.user(user).buildAbsolute())))
                .orElseGet(() -> processedUser(slug)
                        .map(processedUser -> aliasesService.addEmailAlias(processedUser, email)
                                .map(contributor -> {
                                    // addEmailAlias returned a contributor. If a user found from
                                    // its name and email has exactly that email, compared
                                    // case-sensitively, that user is named in the response;
                                    // otherwise only the email is returned. An empty result from
                                    // addEmailAlias gives a plain 200.
                                    SimplePerson person = new SimplePerson(contributor.getName(), contributor.getEmail());
                                    return userHelper.findUser(person)
                                            .filter(user -> user.getEmailAddress().contentEquals(contributor.getEmail()))
                                            .map(user -> ResponseFactory.ok(new AddAliasFailResponse(user.getDisplayName(), navBuilder.user(user).buildAbsolute())))
                                            .orElse(ResponseFactory.ok(new AddAliasFailResponse(contributor.getEmail())));
                                })
                                .orElse(ResponseFactory.ok()))
                        .orElse(Response.noContent()))
                .build();
    }

    private Optional<ApplicationUser> processedUser(String slug) {
        // Requests without a slug, and callers without global ADMIN, act on the current user. An
        // admin's slug with no matching user gives empty, as does an anonymous caller with no
        // slug.
        ApplicationUser user = context.getCurrentUser();
        if (StringUtils.isNotEmpty(slug) && permissionService.hasGlobalPermission(user, Permission.ADMIN)) {
            return Optional.ofNullable(userService.getUserBySlug(slug));
        }
        return Optional.ofNullable(user);
    }

}
