/*
 * Web-fragment context provider that reads the current HTTP request from the fragment context and
 * exposes two values to it: a ref id taken from the first non-empty one of three request
 * parameters, and the selected graph name with a default. The result is an immutable map built
 * fresh for each call. init ignores its configuration parameters.
 */
package com.norvonex.bitbucket.graphs.servlet;

import com.atlassian.plugin.PluginParseException;
import com.atlassian.plugin.web.ContextProvider;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.norvonex.bitbucket.graphs.util.Constants;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class GraphsContextProvider implements ContextProvider {
    @Override
    public void init(Map<String, String> params) throws PluginParseException {
    }

    @Override
    public Map<String, Object> getContextMap(Map<String, Object> context) {
        Map<String, Object> params = Maps.newHashMap();
        // Assumes the fragment context holds the servlet request under "request"; a missing entry
        // makes the helper calls below fail.
        HttpServletRequest request = (HttpServletRequest) context.get("request");

        String refId = getRefId(request);
        // Guava's ImmutableMap rejects null values, so the ref is added only when one was found,
        // leaving the key absent otherwise.
        if (StringUtils.isNotEmpty(refId)) {
            params.put(Constants.REF_KEY, refId);
        }

        String graphName = getGraphName(request);
        params.put("graphName", graphName);

        return ImmutableMap.<String, Object>builder().putAll(params).build();
    }

    /**
     * Priority order is the REF_KEY parameter, then "until", then "at"; with ?until=abc&at=def the
     * result is "abc", and when all three are missing or empty it is null.
     */
    private String getRefId(HttpServletRequest request) {
        if (StringUtils.isNotEmpty(request.getParameter(Constants.REF_KEY))) {
            return request.getParameter(Constants.REF_KEY);
        }
        if (StringUtils.isNotEmpty(request.getParameter("until"))) {
            return request.getParameter("until");
        }
        if (StringUtils.isNotEmpty(request.getParameter("at"))) {
            return request.getParameter("at");
        }
        return null;
    }

    private String getGraphName(HttpServletRequest request) {
        String selected = request.getParameter(Constants.GRAPH_KEY);
        // An empty parameter counts as absent, so both ?graph= and no parameter give
        // DEFAULT_GRAPH.
        return StringUtils.isNotEmpty(selected) ? selected : Constants.DEFAULT_GRAPH;
    }
}
