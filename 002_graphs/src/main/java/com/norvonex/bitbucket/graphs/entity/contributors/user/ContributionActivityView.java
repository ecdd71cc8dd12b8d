/*
 * Rendered activity with author id, type and creation date, comparable so merged lists can be
 * sorted.
 */
package com.norvonex.bitbucket.graphs.entity.contributors.user;

import java.util.Date;

public interface ContributionActivityView extends Comparable<ContributionActivityView> {

    Integer getAuthor();

    ActivityType getType();

    Date getCreatedDate();
    
}
