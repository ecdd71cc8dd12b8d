/*
 * Serves JSON statistics about people: commit statistics, pull-request statistics, and the people
 * the current user recently viewed. The two statistics endpoints first build an HTTP entity tag
 * from a cheap value, either the latest indexed commit or the indexed pull-request count. They
 * compare that tag with the client's conditional headers before any statistics are computed, so an
 * unchanged value answers 304 Not Modified without calling PeopleDataService.
 */
package com.norvonex.bitbucket.graphs.rest;

import com.atlassian.bitbucket.ao.AoUtils;
import com.atlassian.bitbucket.auth.AuthenticationContext;
import com.atlassian.bitbucket.rest.util.ResponseFactory;
import com.norvonex.bitbucket.graphs.idx.commits.ao.CommitsDao;
import com.norvonex.bitbucket.graphs.idx.pull.ao.GraphsPullRequestsDao;
import com.norvonex.bitbucket.graphs.manager.PeopleDataService;
import com.norvonex.bitbucket.graphs.recent.RecentlyPeopleService;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("people")
@Consumes(MediaType.APPLICATION_JSON + ";charset=UTF-8")
@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
public class PeopleResource {

    private final static Logger log = LoggerFactory.getLogger(PeopleResource.class);

    private PeopleDataService peopleDataService;
    private RecentlyPeopleService recentlyPeopleService;
    private AuthenticationContext context;
    private CommitsDao commitsDao;
    private GraphsPullRequestsDao graphsPullRequestsDao;

    public PeopleResource(final PeopleDataService peopleDataService,
                          final RecentlyPeopleService recentlyPeopleService,
                          final AuthenticationContext context,
                          final CommitsDao commitsDao,
                          final GraphsPullRequestsDao graphsPullRequestsDao) {

        this.peopleDataService = peopleDataService;
        this.recentlyPeopleService = recentlyPeopleService;
        this.context = context;
        this.commitsDao = commitsDao;
        this.graphsPullRequestsDao = graphsPullRequestsDao;
    }

    @GET
    @Path("commits")
    public Response commits(@Context final Request request) {

        // The tag follows this value, so clients get fresh statistics only once the returned
        // commit id differs from the one they hold.
        final String changeset = commitsDao.getLatestCommit();

        final EntityTag entityTag = new EntityTag(changeset);

        // A non-null builder means the request's If-None-Match matched this tag and the client's
        // copy is current. Null means the full body must be sent.
        if (request.evaluatePreconditions(entityTag) != null) {
            log.debug("--> notModified: {}", changeset);
            return Response.notModified(entityTag).build();
        }

        // Tagging the full response gives the client the value it sends back in If-None-Match on
        // the next request.
        return ResponseFactory.ok(peopleDataService.getCommitsStatistics().asMap()).tag(entityTag).build();
    }

    @GET
    @Path("pull-requests")
    public Response pulls(@Context final Request request) {

        // The tag is only the row count. For example, 40 indexed pull requests give the tag "40",
        // and statistics are recomputed only when the count differs from the client's tag.
        final Integer count = graphsPullRequestsDao.getPullRequestsCount(AoUtils.newQuery("ID"));

        final EntityTag entityTag = new EntityTag(count.toString());

        if (request.evaluatePreconditions(entityTag) != null) {
            log.debug("--> notModified: {}", count);
            return Response.notModified(entityTag).build();
        }

        return ResponseFactory.ok(peopleDataService.getPullRequestsStatistics().asMap()).tag(entityTag).build();
    }

    @GET
    @Path("recent")
    public Response people() {
        // No tag is set here, so every call goes to the service for the current user's list.
        return ResponseFactory.ok(recentlyPeopleService.getViewedPeople(context.getCurrentUser())).build();
    }
}
