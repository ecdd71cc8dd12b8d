// Stand-in for the host's API.
package com.atlassian.bitbucket.ao;

import com.atlassian.bitbucket.util.PageRequest;

import net.java.ao.Query;

public final class AoUtils {

    private AoUtils() {
    }

    /**
     * A query selecting these columns; with none, it selects every column.
     */
    public static Query newQuery(String... columns) {
        return columns.length == 0 ? Query.select() : Query.select(String.join(",", columns));
    }

    /**
     * Skips the rows before the request's start and reads one row more than its limit, so the
     * caller can tell whether a next page exists.
     */
    public static Query restrict(Query query, PageRequest pageRequest) {
        return query.offset(pageRequest.getStart()).limit(pageRequest.getLimit() + 1);
    }
}
