// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

public interface Branch extends Ref {

    /**
     * Whether this is the repository's default branch.
     */
    boolean getIsDefault();
}
