/*
 * Fetches the host's project and repository pages and looks for the graphs links in their HTML.
 * The project item must link to the project's activity page for PRJ and PUB, but not for EMP. The
 * repository item must carry the ref from the page's at parameter, or an empty refId when there is
 * none.
 */
package com.norvonex.bitbucket.graphs;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The graphs plug-in's web items on the host's project and repository pages. */
class WebFragmentsTest {
    /**
     * Each check appends the project key and a closing quote, so PRJ cannot match a longer key.
     */
    private static final String PROJECT_ITEM = "href=\"/plugins/servlet/project-graphs/activity/";

    @Test
    void projectGraphsItemShowsOnlyForAProjectWithANonEmptyRepository() throws Exception {
        assertTrue(get("/projects/PRJ", "alice").body().contains(PROJECT_ITEM + "PRJ\""));
        assertTrue(get("/projects/PUB", null).body().contains(PROJECT_ITEM + "PUB\""));
        HttpResponse<String> page = get("/projects/EMP", null);
        assertEquals(200, page.statusCode());
        assertFalse(page.body().contains(PROJECT_ITEM), page.body());
    }

    @Test
    void repositoryGraphsItemLinksToTheRefOfThePage() throws Exception {
        String page = get("/projects/PRJ/repos/repo/browse?at=refs/heads/feature", "alice").body();
        assertTrue(page.contains("href=\"/plugins/servlet/graphs/activity/PRJ/repo?refId=refs/heads/feature\""), page);
        // The repository page carries the repository item but not the project one.
        assertFalse(page.contains(PROJECT_ITEM), page);
        page = get("/projects/PUB/repos/open/browse", null).body();
        assertTrue(page.contains("href=\"/plugins/servlet/graphs/activity/PUB/open?refId=\""), page);
    }
}
