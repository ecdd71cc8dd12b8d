// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import javax.annotation.Nullable;

/**
 * Makes page requests and pages.
 */
public final class PageUtils {

    private PageUtils() {
    }

    public static PageRequest newRequest(int start, int limit) {
        return new SimplePageRequest(start, limit);
    }

    /**
     * A page holding exactly these values. It is the last page when it holds fewer values than
     * the request's limit; the next page starts after its values.
     */
    public static <T> Page<T> createPage(Iterable<T> values, PageRequest request) {
        List<T> list = copy(values);
        return new SimplePage<>(list, list.isEmpty() || list.size() < request.getLimit(), request,
                request.getStart() + list.size());
    }

    /**
     * A page holding these values, read for the given request (they may be fewer than the rows it
     * read, e.g. after filtering); the next page starts after the request's limit.
     */
    public static <T> Page<T> createPage(Iterable<T> values, boolean isLastPage, PageRequest request) {
        return new SimplePage<>(copy(values), isLastPage, request,
                request.getStart() + request.getLimit());
    }

    public static <T> Page<T> createEmptyPage(PageRequest request) {
        return new SimplePage<>(Collections.emptyList(), true, request, request.getStart());
    }

    private static <T> List<T> copy(Iterable<T> values) {
        return Collections.unmodifiableList(Lists.newArrayList(values));
    }

    private static final class SimplePageRequest implements PageRequest {
        private final int start;
        private final int limit;

        private SimplePageRequest(int start, int limit) {
            this.start = start;
            this.limit = limit;
        }

        @Override
        public int getStart() {
            return start;
        }

        @Override
        public int getLimit() {
            return limit;
        }
    }

    private static final class SimplePage<T> implements Page<T> {
        private final List<T> values;
        private final boolean lastPage;
        private final PageRequest request;
        private final int nextPageStart;

        private SimplePage(List<T> values, boolean lastPage, PageRequest request, int nextPageStart) {
            this.values = values;
            this.lastPage = lastPage;
            this.request = request;
            this.nextPageStart = nextPageStart;
        }

        @Override
        public Iterable<T> getValues() {
            return values;
        }

        @Override
        public int getStart() {
            return request.getStart();
        }

        @Override
        public int getLimit() {
            return request.getLimit();
        }

        @Override
        public boolean getIsLastPage() {
            return lastPage;
        }

        @Nullable
        @Override
        public PageRequest getNextPageRequest() {
            return lastPage ? null : newRequest(nextPageStart, request.getLimit());
        }

        @Override
        public Stream<T> stream() {
            return values.stream();
        }
    }
}
