/*
 * Builds the test data once per run and serves every test's HTTP calls against one shared host.
 * The first host() call creates a temporary folder and makes git repositories in it, with commits
 * at fixed offsets from DAY0. It then writes a seed JSON naming the same users, projects,
 * repositories and pull requests, and starts the host. Every request goes through request(), which
 * calls host(), so whichever test talks to the server first also triggers the setup. dir stays
 * null until then, so the git helpers need host() to have run.
 */
package com.norvonex.bitbucket.graphs;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.Host;
import standin.Seed;

/**
 * Starts the stand-in host once for the test run, with a seed and git repositories made in a temporary folder:
 * users admin, alice and bob; project PRJ (private) with repositories "repo" (commits by Alice and Bob on several
 * days, branches master and feature, tag v1), "empty" and "scratch"; project PUB (public) with "open"; project EMP
 * (public) with the empty "void".
 * Pull requests on PRJ/repo: 1 merged, 2 declined, 3 open.
 */
public final class HostFixture {
    public static final ObjectMapper JSON = new ObjectMapper();
    /** The day of the first commit: midday UTC, ten days ago. */
    public static final Instant DAY0 = Instant.now().truncatedTo(ChronoUnit.DAYS).minus(10, ChronoUnit.DAYS).plus(12, ChronoUnit.HOURS);

    /**
     * Set once by host() under its lock and never replaced, so all tests share one running host
     * and its data.
     */
    private static Host host;
    /**
     * The temporary folder that holds the repositories, seed.json and git's HOME; it is null until
     * host() runs.
     */
    public static File dir;
    private static final HttpClient client = HttpClient.newHttpClient();

    private HostFixture() {
    }

    /**
     * synchronized, so concurrent callers cannot start two hosts.
     */
    public static synchronized Host host() throws Exception {
        if (host == null) {
            dir = Files.createTempDirectory("graphs-test").toFile();
            File repo = gitInit("repo");
            // repo gets Alice at DAY0, Bob at plus one and Alice at plus one on master; feature
            // branches from that last commit and gains Bob's commit at plus three.
            commit(repo, "alice", 0, "a.txt", "one\ntwo\nthree\n");
            commit(repo, "bob", 1, "b.txt", "x\ny\n");
            commit(repo, "alice", 1, "a.txt", "one\n2\nthree\nfour\n");
            git(repo, null, "branch", "feature");
            git(repo, null, "checkout", "-q", "feature");
            commit(repo, "bob", 3, "c.txt", "feature\n");
            // The checkout returns to master before tagging, so v1 points at the master head, not
            // at the feature commit.
            git(repo, null, "checkout", "-q", "master");
            git(repo, null, "tag", "v1");
            // empty and void get no commits.
            gitInit("empty");
            gitInit("void");
            commit(gitInit("scratch"), "alice", 2, "s.txt", "s\n");
            commit(gitInit("open"), "bob", 2, "o.txt", "o\n");
            File seed = new File(dir, "seed.json");
            Files.writeString(seed.toPath(), seedJson(), StandardCharsets.UTF_8);
            Seed read = Seed.read(seed);
            // Requests read the port back from the host through host().port() rather than from the
            // seed.
            read.port = 0;
            host = new Host(read).start();
        }
        return host;
    }

    private static String seedJson() {
        // One day in milliseconds: 24 × 3600 × 1000.
        long day = 86_400_000L;
        long t0 = DAY0.toEpochMilli();
        // The JSON is written with single quotes that become double quotes at the end, so no value
        // may contain an apostrophe. Times are t0 plus whole days: pull request 1 is created at t0
        // and closed at t0 + 2 days, pull request 2 runs from t0 + 1 to t0 + 4, and pull request 3
        // opens at t0 + 3.
        return ("{'users': ["
                + "{'id': 1, 'name': 'admin', 'displayName': 'Admin', 'email': 'admin@example.com', 'password': 'pw', 'admin': true},"
                + "{'id': 2, 'name': 'alice', 'displayName': 'Alice Example', 'email': 'alice@example.com', 'password': 'pw'},"
                + "{'id': 3, 'name': 'bob', 'displayName': 'Bob Example', 'email': 'bob@example.com', 'password': 'pw'}],"
                + "'projects': [{'id': 1, 'key': 'PRJ', 'name': 'Project'}, {'id': 2, 'key': 'PUB', 'name': 'Public', 'public': true},"
                + "{'id': 3, 'key': 'EMP', 'name': 'Empty', 'public': true}],"
                + "'repositories': ["
                + "{'id': 1, 'project': 'PRJ', 'slug': 'repo', 'name': 'repo', 'path': 'repo'},"
                + "{'id': 2, 'project': 'PRJ', 'slug': 'empty', 'name': 'empty', 'path': 'empty'},"
                + "{'id': 3, 'project': 'PRJ', 'slug': 'scratch', 'name': 'scratch', 'path': 'scratch'},"
                + "{'id': 4, 'project': 'PUB', 'slug': 'open', 'name': 'open', 'path': 'open'},"
                + "{'id': 5, 'project': 'EMP', 'slug': 'void', 'name': 'void', 'path': 'void'}],"
                + "'pullRequests': ["
                + "{'repository': 'PRJ/repo', 'id': 1, 'title': 'Merged one', 'author': 'alice', 'reviewers': ['bob'],"
                + " 'fromRef': 'feature', 'toRef': 'master', 'state': 'MERGED', 'created': " + t0 + ", 'updated': " + (t0 + 2 * day)
                + ", 'closed': " + (t0 + 2 * day) + ", 'activities': [{'user': 'bob', 'action': 'APPROVED', 'time': " + (t0 + day) + "}],"
                + " 'tasks': [{'author': 'bob', 'text': 'Fix it', 'state': 'RESOLVED', 'created': " + (t0 + day) + "}]},"
                + "{'repository': 'PRJ/repo', 'id': 2, 'title': 'Declined one', 'author': 'bob', 'reviewers': ['alice'],"
                + " 'fromRef': 'feature', 'toRef': 'master', 'state': 'DECLINED', 'created': " + (t0 + day) + ", 'updated': " + (t0 + 4 * day)
                + ", 'closed': " + (t0 + 4 * day) + "},"
                + "{'repository': 'PRJ/repo', 'id': 3, 'title': 'Open one', 'author': 'alice', 'reviewers': ['bob', 'admin'],"
                + " 'fromRef': 'feature', 'toRef': 'master', 'state': 'OPEN', 'created': " + (t0 + 3 * day) + ", 'updated': " + (t0 + 3 * day) + "}]"
                + "}").replace('\'', '"');
    }

    public static File gitInit(String name) throws IOException, InterruptedException {
        File repo = new File(dir, name);
        repo.mkdirs();
        // -b master fixes the first branch name, whatever the machine's default is.
        git(repo, null, "init", "-q", "-b", "master");
        return repo;
    }

    /** Commits a file as alice or bob, at midday UTC on DAY0 plus the given days. */
    public static void commit(File repo, String author, int day, String file, String content) throws IOException, InterruptedException {
        Files.writeString(new File(repo, file).toPath(), content, StandardCharsets.UTF_8);
        git(repo, null, "add", file);
        String date = DAY0.plus(day, ChronoUnit.DAYS).toString();
        // Any author other than alice is named Bob Example, though the e-mail still uses the given
        // author.
        String name = author.equals("alice") ? "Alice Example" : "Bob Example";
        // Author and committer share name, e-mail and date, so log order and per-day counts depend
        // only on DAY0, not on when the test runs.
        git(repo, new String[]{"GIT_AUTHOR_NAME=" + name, "GIT_AUTHOR_EMAIL=" + author + "@example.com", "GIT_AUTHOR_DATE=" + date,
                "GIT_COMMITTER_NAME=" + name, "GIT_COMMITTER_EMAIL=" + author + "@example.com", "GIT_COMMITTER_DATE=" + date},
                "commit", "-q", "-m", "Change " + file + " by " + author);
    }

    public static String git(File repo, String[] env, String... args) throws IOException, InterruptedException {
        String[] command = new String[args.length + 1];
        command[0] = "git";
        System.arraycopy(args, 0, command, 1, args.length);
        ProcessBuilder builder = new ProcessBuilder(command).directory(repo).redirectErrorStream(true);
        // Turning off the system config and pointing HOME at dir keep the machine's git settings
        // out of these commands.
        builder.environment().put("GIT_CONFIG_NOSYSTEM", "1");
        builder.environment().put("HOME", dir.getAbsolutePath());
        if (env != null) {
            for (String e : env) {
                // Each entry is split at its first =, so a value may itself contain =.
                builder.environment().put(e.substring(0, e.indexOf('=')), e.substring(e.indexOf('=') + 1));
            }
        }
        Process process = builder.start();
        // Output, errors included, is read fully before waitFor, so a full pipe cannot stall the
        // process.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException("git " + String.join(" ", args) + ": " + out);
        }
        return out;
    }

    /** Sends a request as the user (password "pw"), or anonymously when user is null. */
    public static HttpResponse<String> send(String method, String path, String user, String contentType, String body) throws Exception {
        HttpRequest.Builder request = request(path, user)
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            request.header("Content-Type", contentType);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private static HttpRequest.Builder request(String path, String user) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + host().port() + path));
        if (user != null) {
            // Basic credentials are user:pw in Base64, and every seeded user has the password pw.
            request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":pw").getBytes(StandardCharsets.UTF_8)));
        }
        return request;
    }

    /** The answer's ETag sent back as If-None-Match gives 304 with no body; another tag gives the answer. */
    public static void assertNotModifiedWhileUnchanged(String path, String user) throws Exception {
        HttpResponse<String> first = get(path, user);
        // orElseThrow fails the check when the first answer carries no ETag.
        String tag = first.headers().firstValue("ETag").orElseThrow();
        for (String ifNoneMatch : List.of(tag, "\"other\"")) {
            HttpResponse<String> again = client.send(request(path, user).header("If-None-Match", ifNoneMatch).build(),
                    HttpResponse.BodyHandlers.ofString());
            // The matching tag must give 304 with an empty body, and a different tag must give 200
            // with the same body as the first GET.
            assertEquals(ifNoneMatch.equals(tag) ? 304 : 200, again.statusCode());
            assertEquals(ifNoneMatch.equals(tag) ? "" : first.body(), again.body());
        }
    }

    public static HttpResponse<String> get(String path, String user) throws Exception {
        return send("GET", path, user, null, null);
    }

    /** GET of a JSON answer that must be 200. */
    public static JsonNode json(String path, String user) throws Exception {
        HttpResponse<String> response = get(path, user);
        if (response.statusCode() != 200) {
            // A non-200 answer fails with the path, the status and the body.
            throw new AssertionError(path + " answered " + response.statusCode() + ": " + response.body());
        }
        return JSON.readTree(response.body());
    }

    public static HttpResponse<String> postJson(String path, String user, String body) throws Exception {
        // Content-Type is set even when body is null and nothing is sent.
        return send("POST", path, user, "application/json", body);
    }

    /** Waits up to 30 seconds for the condition, polling. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // nanoTime measures the 30 seconds without being affected by wall-clock changes.
        long end = System.nanoTime() + Duration.ofSeconds(30).toNanos();
        // The condition is checked before any sleep, so one that is already true returns at once,
        // and an exception it throws ends the wait.
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("Timed out waiting for " + what);
            }
            // Polls every 200 ms, which gives about 150 checks before the timeout.
            Thread.sleep(200);
        }
    }
}
