// Stand-in for the host's API.
package com.atlassian.bitbucket.repository;

public enum RefChangeType {
    ADD,
    DELETE,
    UPDATE
}
