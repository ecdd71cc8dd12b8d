/*
 * Kinds of tracked activity, used as keys when activities are grouped.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

public enum ActivityType {
    CHANGESET, PULL_REQUEST,
}
