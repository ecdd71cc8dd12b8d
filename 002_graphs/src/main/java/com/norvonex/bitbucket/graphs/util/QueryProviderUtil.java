/*
 * Builds Active Objects queries that select commit rows for a list of repository ids, newest
 * first. The three variants differ only in the columns they fetch: the bare commit fields, then
 * the contributor, then the contributor and the added and deleted line counts. Each binds one
 * parameter per id, so the id count is the parameter count that AoUtils.byChunks keeps under its
 * cap.
 */
package com.norvonex.bitbucket.graphs.util;

import java.util.List;

import net.java.ao.Query;

import static com.atlassian.bitbucket.ao.AoUtils.newQuery;
import static com.norvonex.bitbucket.graphs.util.AoUtils.placeholders;

public class QueryProviderUtil {

    private QueryProviderUtil() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    public static Query repoActivityQueryProvider(List<Integer> ids) {
        // ids.toArray() supplies the values in the same order as the generated placeholders.
        return newQuery("ID", "REPOSITORY_ID", "HASH_ID", "PARENT_HASH_IDS", "DATE", "CONTRIBUTOR_ID")
                .where("REPOSITORY_ID IN (" + placeholders(ids) + ")", ids.toArray())
                .order("DATE DESC");
    }

    public static Query commitActivityQueryProvider(List<Integer> ids) {
        return newQuery("ID", "REPOSITORY_ID", "HASH_ID", "PARENT_HASH_IDS", "DATE")
                .where("REPOSITORY_ID IN (" + placeholders(ids) + ")", ids.toArray())
                .order("DATE DESC");
    }

    public static Query repositoryViewQueryProvider(List<Integer> ids) {
        return newQuery("ID", "REPOSITORY_ID", "HASH_ID", "PARENT_HASH_IDS", "DATE", "CONTRIBUTOR_ID", "LINES_ADDED", "LINES_DELETED")
                .where("REPOSITORY_ID IN (" + placeholders(ids) + ")", ids.toArray())
                .order("DATE DESC");
    }
}
