// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.repository;

import com.atlassian.bitbucket.repository.Branch;
import com.atlassian.bitbucket.rest.RestMapEntity;

import java.util.function.Function;

/**
 * A branch as REST answers show one.
 */
public class RestBranch extends RestMapEntity {

    public static final Function<Branch, RestBranch> REST_TRANSFORM = RestBranch::new;

    public RestBranch(Branch branch) {
        put("id", branch.getId());
        put("displayId", branch.getDisplayId());
        putIfNotNull("latestCommit", branch.getLatestCommit());
    }
}
