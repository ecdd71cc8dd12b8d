// Stand-in for the host's API.
package com.atlassian.bitbucket.content;

public enum ChangeType {
    ADD,
    COPY,
    DELETE,
    MODIFY,
    MOVE,
    UNKNOWN
}
