// Stand-in for the host's API.
package com.atlassian.bitbucket.rest.util;

import javax.ws.rs.core.Response;

/**
 * Starts REST responses.
 */
public final class ResponseFactory {

    private ResponseFactory() {
    }

    /**
     * 200 without an entity.
     */
    public static Response.ResponseBuilder ok() {
        return Response.ok();
    }

    /**
     * 200 with the entity.
     */
    public static Response.ResponseBuilder ok(Object entity) {
        return Response.ok(entity);
    }
}
