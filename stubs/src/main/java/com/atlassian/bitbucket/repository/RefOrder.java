// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

public enum RefOrder {
    /** By name. */
    ALPHABETICAL,
    /** Most recently changed first. */
    MODIFICATION
}
