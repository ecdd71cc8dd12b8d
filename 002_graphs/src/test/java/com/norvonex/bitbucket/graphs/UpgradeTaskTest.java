/*
 * Starts a second host of its own on the seed file in the shared fixture's dir. Before start, it
 * writes a row with repository 1 and value true into the flags table under the key
 * com.norvonex.stash.graphs. After start, the plug-in's settings service must report the flag for
 * repository 1 and not for repository 2.
 */
package com.norvonex.bitbucket.graphs;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norvonex.bitbucket.graphs.settings.GraphsSettingsService;
import com.norvonex.bitbucket.graphs.settings.ao.AoRepoDisablePullRequests;

import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.Test;

import standin.Ao;
import standin.Host;
import standin.Model;
import standin.Seed;

/** A second host starts on a database of the plug-in's older version, whose flags table holds a row. */
class UpgradeTaskTest {
    @Test
    void oldRepositoryFlagsBecomeProperties() throws Exception {
        // Called before dir is read below for seed.json.
        HostFixture.host();
        Seed seed = Seed.read(new File(HostFixture.dir, "seed.json"));
        // Port 0 replaces the seed's port, the usual way of asking the system for any free port,
        // so this host does not take the shared host's.
        seed.port = 0;
        Host host = new Host(seed);
        Ao old = new Ao(host.dataSource, "com.norvonex.stash.graphs");
        old.migrate(AoRepoDisablePullRequests.class);
        old.create(AoRepoDisablePullRequests.class, Map.of(AoRepoDisablePullRequests.REPO_ID_COLUMN, 1,
                AoRepoDisablePullRequests.VALUE_COLUMN, true));
        host.start();
        try {
            GraphsSettingsService settings = (GraphsSettingsService) host.plugins.stream()
                    .filter(p -> p.key.equals("com.norvonex.stash.graphs")).findFirst().orElseThrow()
                    .components.get(GraphsSettingsService.class);
            Model model = host.service(Model.class);
            assertTrue(settings.isDisablePullRequests(model.repository(1)));
            assertFalse(settings.isDisablePullRequests(model.repository(2)));
        } finally {
            // Stopped in finally, so a failed assertion does not leave the second host running.
            host.stop();
        }
    }
}
