// Stand-in for the host's API.
package com.atlassian.bitbucket;

/**
 * Thrown when the current user may not see or change what was asked for.
 */
public class AuthorisationException extends RuntimeException {

    public AuthorisationException(String message) {
        super(message);
    }
}
