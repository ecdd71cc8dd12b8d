// Stand-in for the host's API.
package com.atlassian.bitbucket.pull;

/**
 * Order of pull requests by their last update.
 */
public enum PullRequestOrder {
    /** Most recently updated first. */
    NEWEST
}
