// Stand-in for the host's API.
package com.atlassian.bitbucket.markup;

/**
 * How links in rendered markup are written.
 */
public enum UrlMode {
    ABSOLUTE,
    RELATIVE
}
