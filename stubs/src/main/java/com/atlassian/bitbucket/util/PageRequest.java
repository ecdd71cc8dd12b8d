// Stand-in for the host's API.
package com.atlassian.bitbucket.util;

/**
 * Asks for one page: the index of its first item and the most items it may hold.
 */
public interface PageRequest {

    int getStart();

    int getLimit();
}
