// Stand-in for the host's API.
package com.atlassian.bitbucket.avatar;

/**
 * Asks for an avatar link of the given size in pixels, over https when secure.
 */
public class AvatarRequest {
    private final boolean secure;
    private final int size;

    public AvatarRequest(boolean secure, int size) {
        this.secure = secure;
        this.size = size;
    }
}
