/*
 * Builds a one-commit git repository in a temporary directory, then seeds a Host with one public
 * project holding that repository and starts it. It then fetches the repository's browse page over
 * HTTP. The page must list web resources but must not include the featured resource's module key.
 * The host is stopped in a finally block, so a failed assertion still shuts it down.
 */
package com.norvonex.bitbucket.fileviewer

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import standin.Host
import standin.Seed
import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files

/** The featured web resource loads only with a valid licence, which the stand-in host never has. */
class FeaturedResourceTest {
    private fun git(dir: File, vararg args: String) {
        // The identity is passed with -c on each call, so commits succeed without any git
        // configuration.
        val process = ProcessBuilder(listOf("git", "-c", "user.name=Alice", "-c", "user.email=alice@example.com") + args)
            .directory(dir).redirectErrorStream(true).start()
        // Output, with stderr merged in, is drained before waitFor so a full pipe cannot stall the
        // process; a nonzero exit fails the test.
        process.inputStream.readAllBytes()
        assertEquals(0, process.waitFor())
    }

    @Test
    fun featuredResourceIsAbsentWithoutALicence() {
        val base = Files.createTempDirectory("fileviewer-test").toFile()
        val repo = File(base, "repo").apply { mkdirs() }
        git(repo, "init", "-q", "-b", "master")
        File(repo, "a.txt").writeText("a\n")
        git(repo, "add", "a.txt")
        git(repo, "commit", "-q", "-m", "One")
        val seed = Seed().apply {
            projects.add(Seed.Project().apply { id = 1; key = "PUB"; name = "Public"; isPublic = true })
            repositories.add(Seed.Repository().apply { id = 1; project = "PUB"; slug = "repo"; name = "repo"; path = "repo" })
            this.base = base
            port = 0
        }
        val host = Host(seed).start()
        try {
            val page = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(URI.create("http://localhost:${host.port()}/projects/PUB/repos/repo/browse")).build(),
                HttpResponse.BodyHandlers.ofString())
            assertEquals(200, page.statusCode())
            // The body doubles as the failure message, so a mismatch shows the whole page.
            assertTrue(page.body().contains("<ul class=\"web-resources\">"), page.body())
            assertFalse(page.body().contains("com.norvonex.bitbucket.fileviewer:fileviewer-featured"), page.body())
        } finally {
            host.stop()
        }
    }
}
