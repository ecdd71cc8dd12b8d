// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates every value of every page a provider gives, fetching each page only when the values
 * before it are used up.
 */
public class PagedIterable<T> implements Iterable<T> {
    private final PageProvider<T> provider;
    private final int pageSize;

    public PagedIterable(PageProvider<T> provider, int pageSize) {
        this.provider = provider;
        this.pageSize = pageSize;
    }

    @Override
    public Iterator<T> iterator() {
        return new Iterator<T>() {
            private PageRequest next = PageUtils.newRequest(0, pageSize);
            private Iterator<T> values = Collections.emptyIterator();

            @Override
            public boolean hasNext() {
                while (!values.hasNext() && next != null) {
                    Page<T> page = provider.get(next);
                    values = page.getValues().iterator();
                    next = page.getIsLastPage() ? null : page.getNextPageRequest();
                }
                return values.hasNext();
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                return values.next();
            }
        };
    }
}
