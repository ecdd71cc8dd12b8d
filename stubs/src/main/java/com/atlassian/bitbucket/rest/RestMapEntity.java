// Stand-in for the host's API.
package com.atlassian.bitbucket.rest;

import java.util.LinkedHashMap;

/**
 * A REST entity that is a plain map: its keys are written as JSON fields in insertion order.
 */
public class RestMapEntity extends LinkedHashMap<String, Object> {

    protected void putIfNotNull(String key, Object value) {
        if (value != null) {
            put(key, value);
        }
    }
}
