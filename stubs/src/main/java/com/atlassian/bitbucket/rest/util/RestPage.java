// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.util;

import com.atlassian.bitbucket.rest.RestMapEntity;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;

import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * A page as REST answers show one: "size", "limit", "isLastPage", "values", "start" and, unless
 * it is the last page, "nextPageStart".
 */
public class RestPage<T> extends RestMapEntity {

    public RestPage(Page<? extends T> page) {
        this(page, Function.identity());
    }

    public <E> RestPage(Page<E> page, Function<? super E, ? extends T> transform) {
        List<T> values = page.stream().map(transform).collect(Collectors.toList());
        put("size", values.size());
        put("limit", page.getLimit());
        put("isLastPage", page.getIsLastPage());
        put("values", values);
        put("start", page.getStart());
        PageRequest next = page.getNextPageRequest();
        if (next != null) {
            put("nextPageStart", next.getStart());
        }
    }
}
