/*
 * Pins the pure URL rules of WebPolicy, NavigationRoutes and UserAgent as plain JUnit tests with
 * no Android runtime. Every test first asserts the accepted shapes and then runs a list of
 * near-miss inputs that must be refused. The assertions over those lists pass the input as the
 * message, so a failure names the URL. The expected strings are concatenated from origin, so
 * origin has to equal the host and scheme WebPolicy builds.
 */
package com.norbenor.os

import com.norbenor.os.WebPolicy.LoginNavigation.ALLOW
import com.norbenor.os.WebPolicy.LoginNavigation.BLOCK
import com.norbenor.os.WebPolicy.LoginNavigation.FINISH
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** URL rules the shell's routes, deep links, bundled assets, sign-in and user agent rest on. */
class WebPolicyTest {
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"
    private val block = "7c9e6679-7425-40de-944b-e07fc1f90ae7"
    private val origin = "https://os.notes.example"

    /** Note routes, the start URL with the last note, and the routes the page may report. */
    @Test fun routes() {
        assertEquals("/o/$id", WebPolicy.noteRoute(id))
        // noteRoute takes exactly one id segment; an extra segment, a relative path or an empty
        // string gives null.
        assertNull(WebPolicy.noteRoute("$id/x"))
        assertNull(WebPolicy.noteRoute("../settings"))
        assertNull(WebPolicy.noteRoute(""))
        assertEquals("$origin/app/#/o/$id", WebPolicy.startUrl(id))
        // A value that is not an id falls back to the bare app URL, the same result as null.
        assertEquals("$origin/app/", WebPolicy.startUrl("x"))
        assertEquals("$origin/app/", WebPolicy.startUrl(null))
        assertTrue(NavigationRoutes.safe("/o/$id"))
        assertFalse(NavigationRoutes.safe("/o/$id/$block"))
        assertFalse(NavigationRoutes.safe("/o/"))
        assertTrue(NavigationRoutes.safe("/journal"))
        assertTrue(NavigationRoutes.safe("/journal/2024-02-29"))
        // The date must exist on the calendar: 2024 is a leap year and has 29 February, 2023 does
        // not.
        assertFalse(NavigationRoutes.safe("/journal/2023-02-29"))
        // Routes outside the note and journal shapes, such as settings, are not safe to report.
        assertFalse(NavigationRoutes.safe("/settings"))
    }

    /** Shared note links (web and app scheme, with a block) read back; the Today link. */
    @Test fun links() {
        assertEquals("$origin/o/$id/$block", WebPolicy.webLink(id, block))
        assertEquals("cando-os://o/$id", WebPolicy.appLink(id))
        assertEquals(id to block, WebPolicy.noteLink(WebPolicy.webLink(id, block)))
        assertEquals(id to null, WebPolicy.noteLink(WebPolicy.webLink(id)))
        assertEquals(id to block, WebPolicy.noteLink(WebPolicy.appLink(id, block)))
        // Scheme and host match without regard to case, and an uppercase id comes back lowercased,
        // equal to id.
        assertEquals(id to null, WebPolicy.noteLink("CANDO-OS://O/" + id.uppercase()))
        // Each entry differs from a valid link in one way: a query, a fragment, an explicit port,
        // a user part, http, another host, a path under /app/, an extra segment, a non-id, the
        // today host, or null.
        listOf(
            "$origin/o/$id?x=1", "$origin/o/$id#b", "https://os.notes.example:8443/o/$id",
            "https://u@os.notes.example/o/$id", "http://os.notes.example/o/$id", "https://other.example/o/$id",
            "$origin/app/o/$id", "cando-os://o/$id/$block/x", "cando-os://o/x", "cando-os://today/$id", null,
        ).forEach { assertNull(it, WebPolicy.noteLink(it)) }
        assertTrue(WebPolicy.isTodayLink("cando-os://today"))
        // The today link ignores case and allows one trailing slash, but takes no query or path.
        assertTrue(WebPolicy.isTodayLink("Cando-OS://TODAY/"))
        assertFalse(WebPolicy.isTodayLink("cando-os://today?id=$id"))
        assertFalse(WebPolicy.isTodayLink("cando-os://today/$id"))
        assertFalse(WebPolicy.isTodayLink("cando-os://o/$id"))
        assertFalse(WebPolicy.isTodayLink(null))
    }

    /** Bundled assets: the path under /app/, refused segments, the blocked worker, MIME types. */
    @Test fun assets() {
        // /app/ alone maps to index.html; other paths only lose the leading slash.
        assertEquals("app/index.html", WebPolicy.assetPath("/app/"))
        assertEquals("app/js/main.js", WebPolicy.assetPath("/app/js/main.js"))
        // Parent, dot and empty segments are refused, and so is a percent-encoded parent, so
        // decoding cannot turn an accepted path into a climb out of app/.
        listOf("/app/../secret", "/app/js/../../x", "/app/./x", "/app/a//b", "/app/%2e%2e/x", "/other/x")
            .forEach { assertNull(it, WebPolicy.assetPath(it)) }
        assertTrue(WebPolicy.shellBlocked("app/sw.js"))
        assertFalse(WebPolicy.shellBlocked("app/index.html"))
        assertFalse(WebPolicy.shellBlocked(""))
        assertEquals("text/html", WebPolicy.mime("app/index.html"))
        assertEquals("text/javascript", WebPolicy.mime("app/a.mjs"))
        assertEquals("image/webp", WebPolicy.mime("app/a.webp"))
        // An unknown extension falls back to application/octet-stream.
        assertEquals("application/octet-stream", WebPolicy.mime("app/a.bin"))
    }

    /** Which URLs count as the business host and the app document, and the sign-in navigation. */
    @Test fun navigation() {
        assertTrue(WebPolicy.business("$origin/app/"))
        // An explicit :443 is the https default and counts; port 444 does not.
        assertTrue(WebPolicy.business("https://os.notes.example:443/x"))
        listOf("http://os.notes.example/app/", "https://os.notes.example:444/app/", "https://u@os.notes.example/app/",
            "https://other.example/app/", "javascript:alert(1)").forEach { assertFalse(it, WebPolicy.business(it)) }
        assertTrue(WebPolicy.app("$origin/app/#/o/$id"))
        assertTrue(WebPolicy.app("$origin/app/index.html"))
        // app() holds for the app document itself (the /app/ URL or index.html), not for other
        // files under /app/.
        assertFalse(WebPolicy.app("$origin/app/js/main.js"))
        assertFalse(WebPolicy.app("https://other.example/app/"))
        // Sign-in allows its own pages, the origin's auth callback and the https auth host.
        // Reaching the app, with or without a trailing slash, finishes sign-in. Everything else is
        // blocked, including ME, http, other hosts and text that is not a URL.
        assertEquals(ALLOW, WebPolicy.login(WebPolicy.LOGIN))
        assertEquals(ALLOW, WebPolicy.login("$origin/api/auth/callback?code=1"))
        assertEquals(ALLOW, WebPolicy.login("https://auth.notes.example/authorize"))
        assertEquals(FINISH, WebPolicy.login(WebPolicy.APP))
        assertEquals(FINISH, WebPolicy.login("$origin/app"))
        assertEquals(BLOCK, WebPolicy.login(WebPolicy.ME))
        assertEquals(BLOCK, WebPolicy.login("http://auth.notes.example/authorize"))
        assertEquals(BLOCK, WebPolicy.login("https://other.example/app/"))
        assertEquals(BLOCK, WebPolicy.login("not a url"))
    }

    /** The app token is added to the WebView user agent exactly once. */
    @Test fun userAgent() {
        // The double space is collapsed and the token appended. A token already present as a whole
        // word is left in place, but t/10 does not count as t/1. A null base gives the token
        // alone.
        assertEquals("Mozilla/5.0 (Linux) Chrome/1 t/1", UserAgent.web("Mozilla/5.0  (Linux) Chrome/1", "t/1"))
        assertEquals("a t/1 b", UserAgent.web("a t/1 b", "t/1"))
        assertEquals("a t/10 t/1", UserAgent.web("a t/10", "t/1"))
        assertEquals("t/1", UserAgent.web(null, "t/1"))
    }
}
