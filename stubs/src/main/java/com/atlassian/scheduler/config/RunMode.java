// Stand-in for the host's API.
package com.atlassian.scheduler.config;

public enum RunMode {
    /**
     * Each run happens on one node of the cluster only.
     */
    RUN_ONCE_PER_CLUSTER
}
