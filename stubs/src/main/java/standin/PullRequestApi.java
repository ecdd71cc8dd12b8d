// Stand-in host: opens, changes, merges, declines, reopens and deletes pull requests, firing the events the host fires.
package standin;

import com.atlassian.bitbucket.event.pull.PullRequestDeclinedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestDeletedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestMergedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestOpenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestReopenedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestReviewersUpdatedEvent;
import com.atlassian.bitbucket.event.pull.PullRequestUpdatedEvent;
import com.atlassian.bitbucket.pull.PullRequestState;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.pull.RestPullRequest;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/** Signed-in users only; each answer is the pull request as JSON (id, title, state, refs, author, reviewers, dates). */
@Path("projects/{projectKey}/repos/{repositorySlug}/pull-requests")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class PullRequestApi {
    private final Host host;

    PullRequestApi(Host host) {
        this.host = host;
    }

    /** What a request may send: reviewers are user names; absent fields stay as they are. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Body {
        public String title;
        public String description;
        public String fromRef;
        public String toRef;
        public List<String> reviewers;
    }

    @POST
    public Response open(@Context Repository repository, Body body) {
        if (body == null || blank(body.title) || blank(body.fromRef) || blank(body.toRef)) {
            // fromRef and toRef are plain branch names here, and both branches must be in the
            // repository of the URL, while Bitbucket's REST API takes ref objects whose source may
            // be in a fork.
            throw fail(Response.Status.BAD_REQUEST, "title, fromRef and toRef are needed");
        }
        Model.Repo repo = (Model.Repo) repository;
        for (String branch : List.of(body.fromRef, body.toRef)) {
            if (new PullRequests.Ref(branch, repo).getLatestCommit() == null) {
                throw fail(Response.Status.BAD_REQUEST, "No branch " + branch);
            }
        }
        PullRequests.Pr pr = pullRequests().open(repo, Auth.current(), body.title, body.description, body.fromRef, body.toRef,
                reviewers(body.reviewers, Auth.current()));
        host.events.publish(new PullRequestOpenedEvent(this, pr));
        return Response.status(Response.Status.CREATED).entity(json(pr)).build();
    }

    @PUT
    @Path("{id}")
    public Map<String, Object> update(@Context Repository repository, @PathParam("id") long id, Body body) {
        // No version is read from the request, so a stale update is never refused, unlike
        // Bitbucket, which needs the pull request's version and answers 409 when it is out of
        // date.
        PullRequests.Pr pr = find(repository, id);
        Body change = body == null ? new Body() : body;
        List<Model.User> reviewers = change.reviewers == null ? null : reviewers(change.reviewers, pr.author.user);
        if (pullRequests().update(pr, Auth.current(), change.title, change.description, reviewers)) {
            host.events.publish(new PullRequestReviewersUpdatedEvent(this, pr));
        } else {
            host.events.publish(new PullRequestUpdatedEvent(this, pr));
        }
        return json(pr);
    }

    @POST
    @Path("{id}/merge")
    public Map<String, Object> merge(@Context Repository repository, @PathParam("id") long id) {
        // Merging here only sets the state: no merge checks run and nothing is written to git,
        // unlike Bitbucket, which merges the branches and can refuse for conflicts or failed
        // checks.
        PullRequests.Pr pr = change(repository, id, PullRequestState.OPEN, PullRequestState.MERGED);
        host.events.publish(new PullRequestMergedEvent(this, pr));
        return json(pr);
    }

    @POST
    @Path("{id}/decline")
    public Map<String, Object> decline(@Context Repository repository, @PathParam("id") long id) {
        PullRequests.Pr pr = change(repository, id, PullRequestState.OPEN, PullRequestState.DECLINED);
        host.events.publish(new PullRequestDeclinedEvent(this, pr));
        return json(pr);
    }

    @POST
    @Path("{id}/reopen")
    public Map<String, Object> reopen(@Context Repository repository, @PathParam("id") long id) {
        PullRequests.Pr pr = change(repository, id, PullRequestState.DECLINED, PullRequestState.OPEN);
        host.events.publish(new PullRequestReopenedEvent(this, pr));
        return json(pr);
    }

    @DELETE
    @Path("{id}")
    public Response delete(@Context Repository repository, @PathParam("id") long id) {
        PullRequests.Pr pr = find(repository, id);
        pullRequests().delete(pr);
        host.events.publish(new PullRequestDeletedEvent(this, pr));
        return Response.noContent().build();
    }

    /** Moves the pull request from one state to another; 409 when it is in another state. */
    private PullRequests.Pr change(Repository repository, long id, PullRequestState from, PullRequestState to) {
        PullRequests.Pr pr = find(repository, id);
        if (!pullRequests().close(pr, Auth.current(), from, to)) {
            throw fail(Response.Status.CONFLICT, "Pull request " + id + " is " + pr.getState());
        }
        return pr;
    }

    private PullRequests.Pr find(Repository repository, long id) {
        PullRequests.Pr pr = pullRequests().find(repository, id);
        if (pr == null) {
            throw fail(Response.Status.NOT_FOUND, "No pull request " + id + " in " + repository);
        }
        return pr;
    }

    private List<Model.User> reviewers(List<String> names, Model.User author) {
        List<Model.User> users = new ArrayList<>();
        for (String name : names == null ? List.<String>of() : names) {
            Model.User user = host.service(Model.class).user(name);
            if (user == null || user.equals(author)) {
                throw fail(Response.Status.BAD_REQUEST, "Not a possible reviewer: " + name);
            }
            users.add(user);
        }
        return users;
    }

    private PullRequests pullRequests() {
        return host.service(PullRequests.class);
    }

    private static Map<String, Object> json(PullRequests.Pr pr) {
        RestPullRequest json = new RestPullRequest(pr);
        if (pr.closed != null) {
            json.put("closedDate", pr.closed.getTime());
        }
        return json;
    }

    private static boolean blank(String value) {
        return value == null || value.isBlank();
    }

    private static WebApplicationException fail(Response.Status status, String message) {
        return new WebApplicationException(message, Response.status(status)
                .type(MediaType.APPLICATION_JSON).entity(Map.of("message", message)).build());
    }
}
