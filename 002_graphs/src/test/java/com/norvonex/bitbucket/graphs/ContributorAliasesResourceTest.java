/*
 * Exercises the e-mail alias endpoint through PUT, GET and DELETE as different users on the shared
 * host. An accepted PUT answers 200 with an empty body, while a refused one answers with the
 * owning user's display name and profile link as JSON, so the body alone tells the two outcomes
 * apart.
 */
package com.norvonex.bitbucket.graphs;

import static com.norvonex.bitbucket.graphs.HostFixture.JSON;
import static com.norvonex.bitbucket.graphs.HostFixture.get;
import static com.norvonex.bitbucket.graphs.HostFixture.json;
import static com.norvonex.bitbucket.graphs.HostFixture.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** List, add and remove a user's e-mail aliases; an e-mail that is someone else's is refused with their name. */
class ContributorAliasesResourceTest {
    private static final String EMAILS = "/rest/graphs/1.0/emails";

    /**
     * Sends no body and no content type, so the e-mail and user travel in the query.
     */
    private static HttpResponse<String> put(String query, String user) throws Exception {
        return send("PUT", EMAILS + query, user, null, null);
    }

    private static String aliases(String query, String user) throws Exception {
        // Returns the values array as JSON text, so the checks match its exact serialization,
        // field order included.
        return json(EMAILS + query, user).get("values").toString();
    }

    @Test
    void anAdminAddsListsAndRemovesAnotherUsersAlias() throws Exception {
        String alias = "{\"email\":\"bob.alias@example.com\",\"automatically\":false}";
        HttpResponse<String> added = put("?email=bob.alias@example.com&user=bob", "admin");
        assertEquals(200, added.statusCode());
        assertEquals("", added.body());
        assertTrue(aliases("", "bob").contains(alias));
        assertTrue(aliases("?user=bob", "admin").contains(alias));
        // the user parameter counts only for admins
        assertFalse(aliases("?user=bob", "alice").contains(alias));
        // An unknown user name gives 204 rather than an empty list.
        assertEquals(204, get(EMAILS + "?user=nobody", "admin").statusCode());

        assertEquals(200, send("DELETE", EMAILS + "?email=bob.alias@example.com&user=bob", "admin", null, null).statusCode());
        assertFalse(aliases("", "bob").contains(alias));
        // A null user sends no Authorization header, so the call is anonymous.
        assertEquals(401, get(EMAILS, null).statusCode());
    }

    @Test
    void anEmailOfAnotherUserOrAnotherUsersAliasIsRefusedWithTheirName() throws Exception {
        JsonNode user = JSON.readTree(put("?email=bob@example.com", "alice").body());
        assertEquals("Bob Example", user.get("displayName").asText());
        assertTrue(user.get("link").asText().endsWith("/users/bob"), user.toString());
        assertFalse(aliases("", "alice").contains("bob@example.com"));

        assertEquals("", put("?email=admin.other@example.com", "admin").body());
        // This differs from the alias admin added only in letter case, yet it is refused and names
        // admin, so owners are matched without regard to case.
        JsonNode owner = JSON.readTree(put("?email=Admin.Other@Example.com", "bob").body());
        assertEquals("Admin", owner.get("displayName").asText());
        assertTrue(owner.get("link").asText().endsWith("/users/admin"), owner.toString());
        // The list is lowercased first, so an alias stored in either case would be caught.
        assertFalse(aliases("", "bob").toLowerCase().contains("admin.other@example.com"));
    }
}
