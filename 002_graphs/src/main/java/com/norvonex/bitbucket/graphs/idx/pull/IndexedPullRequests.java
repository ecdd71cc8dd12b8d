/*
 * Keeps a lookup from a pull request's identity (target repository id and pull request id joined
 * by an underscore) to the id of its stored row. The lookup is filled from stored rows and queried
 * with live Bitbucket pull requests.
 */
package com.norvonex.bitbucket.graphs.idx.pull;

import com.atlassian.bitbucket.pull.PullRequest;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.idx.pull.ao.AoPullRequest;

import java.util.Map;

public class IndexedPullRequests {

    private Map<String, Integer> indexed = Maps.newHashMap();

    public void put(AoPullRequest aoPullRequest) {
        indexed.put(key(aoPullRequest), aoPullRequest.getID());
    }

    public boolean has(PullRequest pullRequest) {
        return indexed.containsKey(key(pullRequest));
    }

    public Integer getIndex(PullRequest pullRequest) {
        return indexed.get(key(pullRequest));
    }

    /**
     * Must build the same string as the stored-row key below, e.g. repository 4, pull request 12
     * gives "4_12"; if the two differ, has and getIndex never match.
     */
    private String key(PullRequest pullRequest) {
        return pullRequest.getToRef().getRepository().getId() + "_" + pullRequest.getId();
    }

    private String key(AoPullRequest pullRequest) {
        return pullRequest.getRepositoryToId() + "_" + pullRequest.getPrId();
    }

}
