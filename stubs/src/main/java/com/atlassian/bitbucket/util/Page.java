// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * One page of values, with the request it answers and whether more follow.
 */
public interface Page<T> {

    Iterable<T> getValues();

    int getStart();

    int getLimit();

    boolean getIsLastPage();

    /**
     * The request for the page after this one, or null on the last page.
     */
    @Nullable
    PageRequest getNextPageRequest();

    Stream<T> stream();
}
