// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

/**
 * A piece of work that gives a value and may throw E.
 */
@FunctionalInterface
public interface Operation<T, E extends Throwable> {

    T perform() throws E;
}
