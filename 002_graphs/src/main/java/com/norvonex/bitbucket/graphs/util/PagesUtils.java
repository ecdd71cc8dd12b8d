/*
 * Turns a Bitbucket PageProvider into a stream or a list by walking pages of up to 1000 items
 * through PagedIterable. pagesToList drains every page into memory, while streamPages fetches
 * further pages only as the stream is consumed.
 */
package com.norvonex.bitbucket.graphs.util;

import com.atlassian.bitbucket.util.MoreStreams;
import com.atlassian.bitbucket.util.PageProvider;
import com.atlassian.bitbucket.util.PagedIterable;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class PagesUtils {

    private PagesUtils() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    public static <T> List<T> pagesToList(PageProvider<T> provider) {
        return streamPages(provider).collect(Collectors.toList());
    }

    public static <T> Stream<T> streamPages(PageProvider<T> provider) {
        return MoreStreams.streamIterable(new PagedIterable<>(provider, 1000));
    }
}
