// Stand-in for the host's API.
package com.atlassian.bitbucket.permission;

public enum Permission {
    LICENSED_USER,
    ADMIN,
    PROJECT_ADMIN,
    REPO_READ,
    REPO_ADMIN
}
