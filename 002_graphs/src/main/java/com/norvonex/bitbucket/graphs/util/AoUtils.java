/*
 * Helpers for Active Objects queries and for storing values in bounded string columns.
 * placeholders builds the "?" list for an IN clause, byChunks splits id sets so each query stays
 * under the parameter cap, and trim and abbreviateRef cut strings to 255 characters. The two
 * reviewersIds overloads encode a pull request's reviewer ids as one underscore-joined string and
 * decode that string back into ids.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.pull.PullRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

import static java.util.Arrays.stream;
import static java.util.stream.Collectors.groupingBy;
import static java.util.stream.Collectors.joining;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;
import static org.apache.commons.lang.StringUtils.abbreviateMiddle;
import static org.apache.commons.lang.StringUtils.defaultString;
import static org.apache.commons.lang.StringUtils.left;

public class AoUtils {

    // keeps the number of bound parameters per query below the database limit
    private static final int SQLITE_LIMIT_PER_QUERY = 950;

    private AoUtils() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    /**
     * Emits one "?" per element joined by ", ", so three values give "?, ?, ?" and an empty
     * collection gives an empty string.
     */
    public static String placeholders(Collection<?> values) {
        return values.stream().map(v -> "?").collect(joining(", "));
    }

    /**
     * Refs longer than 255 characters keep both ends, with the middle replaced by ".".
     */
    public static String abbreviateRef(String refId) {
        return abbreviateMiddle(refId, ".", 255);
    }

    /**
     * The ids are sorted before joining, so the same reviewers always give the same string in any
     * order, e.g. reviewers 7 and 3 give "3_7".
     */
    public static String reviewersIds(PullRequest pullRequest) {
        return pullRequest.getReviewers().stream()
                .map(r -> r.getUser().getId())
                .sorted()
                .map(String::valueOf)
                .collect(joining("_"));
    }

    // return user ids stored by reviewersIds(PullRequest)
    public static List<Integer> reviewersIds(@Nullable String ids) {
        // A null input becomes "", which splits into one blank token that the filter drops, giving
        // an empty list; a non-numeric token becomes 0 through NumberUtils.toInt.
        return stream(defaultString(ids).split("_"))
                .filter(StringUtils::isNotBlank)
                .map(NumberUtils::toInt)
                .collect(toList());
    }

    public static String trim(String value) {
        return left(value, 255);
    }

    public static <T> Collection<Set<T>> byChunks(Set<T> ids) {
        if (ids.isEmpty()) {
            return Collections.emptyList();
        }
        // A one-element array lets the lambda advance a counter, and each element goes to group
        // position / 950, so 2000 ids land in groups of 950, 950 and 100.
        int[] count = new int[1];
        return ids.stream()
                .collect(groupingBy(id -> {
                    return Math.floorDiv(count[0]++, SQLITE_LIMIT_PER_QUERY);
                }, toSet()))
                .values();
    }
}
