// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

/**
 * The ids are what the database stores.
 */
public enum PullRequestState {
    OPEN(0),
    DECLINED(1),
    MERGED(2);

    private final int id;

    PullRequestState(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * @throws IllegalArgumentException for an id no state has
     */
    public static PullRequestState fromId(int id) {
        for (PullRequestState state : values()) {
            if (state.id == id) {
                return state;
            }
        }
        throw new IllegalArgumentException("No pull request state has id " + id);
    }
}
