/*
 * Sets the flag that hides the pull-request chart, for project PUB and for its repository open,
 * through GET requests to the settings resource, and reads it back from the two settings pages.
 * The repository page shows the project's flag until the repository gets a value of its own, which
 * then wins either way. The finally block puts both flags back to false.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The flag that hides the pull-request chart, per project and per repository. */
class SettingsResourceTest {
    private static final String SETTINGS = "/rest/graphs/1.0/settings/projects/PUB/";

    /**
     * An empty path sets the project flag; "repos/open/" sets the repository's.
     */
    private static void set(String path, boolean disable) throws Exception {
        assertEquals(200, get(SETTINGS + path + "pull-requests-settings?disablePullRequests=" + disable, "alice").statusCode());
    }

    /** The flag the settings page shows. */
    private static void shows(String page, boolean disabled) throws Exception {
        String body = get("/plugins/servlet/" + page, "alice").body();
        assertTrue(body.contains("<dd class=\"disable-pull-requests\">" + disabled + "</dd>"), body);
    }

    @Test
    void aRepositoryFollowsItsProjectUntilItHasAFlagOfItsOwn() throws Exception {
        try {
            set("", true);
            shows("graphs-project-activity?projectKey=PUB", true);
            shows("graphs-repo-activity/PUB/open", true);
            set("repos/open/", false);
            shows("graphs-repo-activity/PUB/open", false);
            shows("graphs-project-activity?projectKey=PUB", true);
            set("repos/open/", true);
            shows("graphs-repo-activity/PUB/open", true);
        } finally {
            set("", false);
            set("repos/open/", false);
        }
        // After the reset the project page shows false again.
        shows("graphs-project-activity?projectKey=PUB", false);
    }
}
