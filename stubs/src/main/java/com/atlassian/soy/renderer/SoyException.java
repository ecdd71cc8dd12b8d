// Stand-in for the host's API.
package com.atlassian.soy.renderer;

/**
 * A Soy template could not be found, compiled or rendered.
 */
public class SoyException extends RuntimeException {

    public SoyException(String message, Throwable cause) {
        super(message, cause);
    }
}
