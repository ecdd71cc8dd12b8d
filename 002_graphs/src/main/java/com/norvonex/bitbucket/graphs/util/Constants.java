/*
 * Shared string keys: the plugin key, the default graph name, the values that select every
 * repository or every branch, and the parameter names for graph, project, repository slug and ref
 * id.
 */
package com.norvonex.bitbucket.graphs.util;

public class Constants {

    private Constants() {
        throw new UnsupportedOperationException("Utility class should not be instantiated");
    }

    public static final String PLUGIN_KEY  = "com.norvonex.stash.graphs";

    public static final String DEFAULT_GRAPH         = "activity";
    public static final String ALL_REPOSITORIES      = "all-repositories";
    public static final String ALL_BRANCHES          = "all-branches";

    public static final String GRAPH_KEY       = "graph";
    public static final String PROJECT_KEY     = "projectKey";
    public static final String REPOSITORY_KEY  = "repoSlug";
    public static final String REF_KEY         = "refId";
}
