// Stand-in for the host's API.
package com.atlassian.upm.api.util;

import java.util.function.Function;

/**
 * A value that may be absent.
 */
public final class Option<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public A getOrElse(A other) {
        return value != null ? value : other;
    }

    /**
     * Applies f to the value, if there is one; a null result gives none.
     */
    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return value != null ? option(f.apply(value)) : none();
    }

    public <B> Option<B> flatMap(Function<? super A, Option<B>> f) {
        return value != null ? f.apply(value) : none();
    }

    private static <B> Option<B> option(B value) {
        return value != null ? new Option<>(value) : none();
    }
}
