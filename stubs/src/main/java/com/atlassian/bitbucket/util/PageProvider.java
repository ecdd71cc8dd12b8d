// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

/**
 * Fetches the page a request asks for.
 */
@FunctionalInterface
public interface PageProvider<T> {

    Page<T> get(PageRequest pageRequest);
}
