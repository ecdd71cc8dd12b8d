// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.pull;

import com.atlassian.bitbucket.pull.PullRequest;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.RestMapEntity;
import com.atlassian.bitbucket.rest.repository.RestRepository;
import com.atlassian.bitbucket.rest.user.RestApplicationUser;
import com.atlassian.bitbucket.user.ApplicationUser;

import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A pull request as REST answers show one.
 */
public class RestPullRequest extends RestMapEntity {

    public static final Function<PullRequest, RestPullRequest> REST_TRANSFORM = RestPullRequest::new;

    /**
     * Writes only a subset of the fields; Bitbucket's entity also carries "version", "open",
     * "closed", "locked" and "links".
     */
    public RestPullRequest(PullRequest pullRequest) {
        put("id", pullRequest.getId());
        put("title", pullRequest.getTitle());
        putIfNotNull("description", pullRequest.getDescription());
        put("state", pullRequest.getState().name());
        put("createdDate", pullRequest.getCreatedDate().getTime());
        put("updatedDate", pullRequest.getUpdatedDate().getTime());
        put("fromRef", ref(pullRequest.getFromRef().getId(), pullRequest.getFromRef().getDisplayId(),
                pullRequest.getFromRef().getRepository()));
        put("toRef", ref(pullRequest.getToRef().getId(), pullRequest.getToRef().getDisplayId(),
                pullRequest.getToRef().getRepository()));
        put("author", participant(pullRequest.getAuthor().getUser()));
        put("reviewers", pullRequest.getReviewers().stream()
                .map(reviewer -> participant(reviewer.getUser()))
                .collect(Collectors.toList()));
    }

    private static RestMapEntity ref(String id, String displayId, Repository repository) {
        RestMapEntity entity = new RestMapEntity();
        entity.put("id", id);
        entity.put("displayId", displayId);
        entity.put("repository", new RestRepository(repository));
        return entity;
    }

    /**
     * Gives only "user", while Bitbucket's participants also carry "role", "approved" and
     * "status".
     */
    private static RestMapEntity participant(ApplicationUser user) {
        RestMapEntity entity = new RestMapEntity();
        entity.put("user", new RestApplicationUser(user));
        return entity;
    }
}
