/*
 * Copies the named request parameters into a map. A parameter with one value is stored as a String
 * and one with several values as the String array; absent parameters get no entry.
 */
package com.norvonex.bitbucket.graphs.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;

public class RequestUtils {

    private RequestUtils() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    public static Map<String, Object> mapOfKeys(HttpServletRequest req, String... keys) {
        return Arrays.stream(keys).collect(HashMap::new,
                (map, k) -> Optional.ofNullable(req.getParameterValues(k))
                        .ifPresent(v -> map.put(k, v.length > 1 ? v : v[0])), HashMap::putAll);
    }
}
