// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.project.Project;
import com.atlassian.bitbucket.repository.Repository;
import com.atlassian.bitbucket.rest.RestMapEntity;

import java.util.function.Function;

/**
 * A repository as REST answers show one, with its project.
 */
public class RestRepository extends RestMapEntity {

    public static final Function<Repository, RestRepository> REST_TRANSFORM = RestRepository::new;

    /**
     * Bitbucket's entity also has "scmId", "state", "statusMessage", "forkable" and "links", none
     * of which are written here.
     */
    public RestRepository(Repository repository) {
        put("id", repository.getId());
        put("slug", repository.getSlug());
        put("name", repository.getName());
        put("public", repository.isPublic());
        put("fork", repository.isFork());
        put("project", project(repository.getProject()));
    }

    private static RestMapEntity project(Project project) {
        RestMapEntity entity = new RestMapEntity();
        entity.put("id", project.getId());
        entity.put("key", project.getKey());
        entity.put("name", project.getName());
        entity.put("public", project.isPublic());
        return entity;
    }
}
