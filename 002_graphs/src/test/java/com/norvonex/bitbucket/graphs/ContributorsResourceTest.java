package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.DAY0;
import static com.norvonex.bitbucket.graphs.HostFixture.JSON;
import static com.norvonex.bitbucket.graphs.HostFixture.await;
import static com.norvonex.bitbucket.graphs.HostFixture.dir;
import static com.norvonex.bitbucket.graphs.HostFixture.git;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static com.norvonex.bitbucket.graphs.HostFixture.postJson;
import static com.norvonex.bitbucket.graphs.HostFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.nio.file.Files;
import java.time.temporal.ChronoUnit;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/** Alias groups, author details and users of contributor ids; users only for signed-in callers. */
class ContributorsResourceTest {
    static final String REST = "/rest/graphs/1.0/";

    /** The date of DAY0 plus the given days, as the plug-in's day keys show it. */
    static String day(int days) {
        return DAY0.plus(days, ChronoUnit.DAYS).toString().substring(0, 10);
    }

    /** Waits until the seeded commits (PRJ/repo, PRJ/scratch, PUB/open) and pull requests are indexed. */
    static void awaitIndexed() throws InterruptedException {
        await("seeded commits and pull requests indexed", () -> {
            try {
                return json(REST + "people/commits", "admin").path(day(2)).size() == 2 && json(REST + "people/pull-requests", "admin").has(day(0));
            } catch (Exception | AssertionError e) {
                return false;
            }
        });
    }

    /** The id of the contributor with exactly this e-mail, found through contributors/details once it exists. */
    static int contributor(String email) throws InterruptedException {
        String singletons = IntStream.rangeClosed(1, 200).mapToObj(i -> "[" + i + "]").collect(Collectors.joining(",", "[", "]"));
        int[] id = {0};
        await("contributor " + email, () -> {
            try {
                JSON.readTree(postJson(REST + "contributors/details", null, singletons).body()).forEach(author -> author.get("meta").fields()
                        .forEachRemaining(meta -> id[0] = meta.getValue().asText().equals(email) ? Integer.parseInt(meta.getKey()) : id[0]));
            } catch (Exception e) {
                return false;
            }
            return id[0] != 0;
        });
        return id[0];
    }

    private static JsonNode post(String path, String body) throws Exception {
        return JSON.readTree(postJson(REST + "contributors/" + path, null, body).body());
    }

    @Test
    void detailsNameEachGroupOfKnownIdsAndUsersComeWithAvatars() throws Exception {
        int alice = contributor("alice@example.com");
        int bob = contributor("bob@example.com");
        JsonNode details = post("details", "[[" + alice + "], [999999], [" + bob + "]]");
        assertEquals(2, details.size(), details.toString());
        assertEquals("Alice Example", details.get(0).get("login").asText());
        assertEquals("alice@example.com", details.get(0).get("meta").get(String.valueOf(alice)).asText());
        assertTrue(details.get(0).get("link").asText().endsWith("/plugins/servlet/user-contributions/alice"));
        assertEquals("Bob Example", details.get(1).get("login").asText());

        Set<String> users = new HashSet<>();
        assertEquals(401, postJson(REST + "contributors/users", null, "[2, 3]").statusCode());
        JSON.readTree(postJson(REST + "contributors/users", "alice", "[2, 3, 99]").body()).forEach(user -> users.add(user.get("slug").asText() + " " + user.get("avatarUrl").asText().isEmpty()));
        assertEquals(Set.of("alice false", "bob false"), users);
    }

    @Test
    void aliasGroupsJoinThroughStoredLinksAndSharedEmails() throws Exception {
        assertEquals(200, send("PUT", REST + "emails?email=admin.old@example.com", "admin", null, null).statusCode());
        // a commit by ADMIN.OLD@Example.com, indexed in a fork that then goes, leaves its contributor behind
        assertEquals(201, postJson("/rest/api/1.0/projects/PUB/repos/open", "admin", "{\"name\": \"open-alias\"}").statusCode());
        int variant;
        try {
            Thread.sleep(4000); // the host's ref check first remembers the new fork, then sees the push
            File work = new File(dir, "open-alias-work");
            git(dir, null, "clone", "-q", new File(dir, "open-alias").getPath(), work.getPath());
            Files.writeString(new File(work, "x.txt").toPath(), "x\n");
            git(work, null, "add", "x.txt");
            String[] author = {"GIT_AUTHOR_NAME=Admin Old", "GIT_AUTHOR_EMAIL=ADMIN.OLD@Example.com",
                    "GIT_COMMITTER_NAME=Admin Old", "GIT_COMMITTER_EMAIL=ADMIN.OLD@Example.com"};
            git(work, author, "commit", "-q", "-m", "Old address");
            git(work, null, "push", "-q", "origin", "HEAD:master");
            variant = contributor("ADMIN.OLD@Example.com");
        } finally {
            send("DELETE", "/rest/api/1.0/projects/PUB/repos/open-alias", "admin", null, null);
        }
        int admin = contributor("admin@example.com");
        int old = contributor("admin.old@example.com");

        // admin -(stored link)- admin.old -(same e-mail but for case)- ADMIN.OLD: one group, which admin and admin.old do not
        // repeat; an unknown id is a group of its own (groups come in the order of the request's set)
        List<Set<Integer>> groups = JSON.readValue(postJson(REST + "contributors/resolve", null, "[" + variant + ", " + admin + ", " + old + ", 999999]").body(),
                new TypeReference<List<Set<Integer>>>() { });
        assertEquals(2, groups.size(), groups.toString());
        assertTrue(groups.contains(Set.of(999999)), groups.toString());
        assertTrue(groups.stream().anyMatch(group -> group.containsAll(Set.of(admin, old, variant))), groups.toString());

        // the group is named after the contributor that is a user
        JsonNode enriched = post("enrich", "[" + variant + "]");
        assertEquals(1, enriched.size());
        assertEquals("Admin", enriched.get(0).get("login").asText());
        assertTrue(enriched.get(0).get("emails").toString().contains("\"ADMIN.OLD@Example.com\""), enriched.toString());

        // only the alias without a stored link counts as found automatically
        String aliases = json(REST + "emails", "admin").get("values").toString();
        assertTrue(aliases.contains("{\"email\":\"admin.old@example.com\",\"automatically\":false}"), aliases);
        assertTrue(aliases.contains("{\"email\":\"ADMIN.OLD@Example.com\",\"automatically\":true}"), aliases);
    }
}
