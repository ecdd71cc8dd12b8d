// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

import java.util.stream.Stream;
import java.util.stream.StreamSupport;

public final class MoreStreams {

    private MoreStreams() {
    }

    /**
     * A sequential stream over the iterable, read only as the stream is consumed.
     */
    public static <T> Stream<T> streamIterable(Iterable<T> iterable) {
        return StreamSupport.stream(iterable.spliterator(), false);
    }
}
