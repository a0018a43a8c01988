/*
 * Calls SessionCookie, LoginIdentity, SessionVerification, SyncState and DiagnosticReport directly
 * with hand-built inputs under Robolectric. Reads, writes, checks, the clock and the connection
 * opener are passed in as lambdas, so each test scripts failures and timing itself. Served answers
 * the opener with a fixed status and an in-memory body. Only sessionVerification installs Stubs,
 * since its first read has no injected opener.
 */
package com.norbenor.os

import androidx.test.core.app.ApplicationProvider
import com.norbenor.os.stubs.SignInService
import com.norbenor.os.stubs.Stubs
import java.io.ByteArrayInputStream
import java.net.SocketTimeoutException
import java.net.URL
import java.security.cert.Certificate
import java.time.Instant
import javax.net.ssl.HttpsURLConnection
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The account rules: session cookie, account binding, session check, sync state, diagnostics. */
@RunWith(RobolectricTestRunner::class)
class AccountRulesTest {
    /**
     * connect does nothing; the certificate, cipher and proxy overrides only fill
     * HttpsURLConnection's abstract members.
     */
    private class Served(private val code: Int, private val body: ByteArray) : HttpsURLConnection(URL(WebPolicy.ME)) {
        override fun connect() {}
        override fun getResponseCode() = code
        override fun getInputStream() = ByteArrayInputStream(body)
        override fun disconnect() {}
        override fun usingProxy() = false
        override fun getCipherSuite() = ""
        override fun getLocalCertificates(): Array<Certificate>? = null
        override fun getServerCertificates(): Array<Certificate> = emptyArray()
    }

    /** SessionCookie accepts one well-formed los_session cookie and refuses every doubtful shape. */
    @Test fun sessionCookieShapes() {
        // A fixed now keeps expiry checks repeatable; the good cookie expires after it.
        val now = Instant.parse("2026-01-01T00:00:00Z")
        val good = "los_session=abc; domain=os.notes.example; path=/; expires=Fri, 01 Jan 2027 00:00:00 GMT; secure; httponly; samesite=lax"
        // The unrelated cookie is skipped. header drops only the domain attribute, and
        // requestHeader keeps only name=value.
        val cookie = SessionCookie.parseAll(listOf("other=1; path=/", good), now)!!
        assertEquals("los_session=abc; path=/; expires=Fri, 01 Jan 2027 00:00:00 GMT; secure; httponly; samesite=lax", cookie.header)
        assertEquals("los_session=abc", cookie.requestHeader)
        assertEquals("los_session=abc; Path=/; Secure; HttpOnly; SameSite=Lax",
            SessionCookie.parseAll(listOf("los_session=abc; Path=/; Secure; HttpOnly; SameSite=Lax"), now)!!.header)
        // Each list must give null, and its toString names the failing case. The cases are: no
        // session cookie or two of them; an empty, spaced or comma value; a control or DEL
        // character; a leading-dot or parent domain; a non-root path; a missing secure or
        // httponly; samesite none; a repeated path; max-age; partitioned; and a past or
        // unparseable expiry.
        listOf(
            listOf(),
            listOf(good, good),
            listOf("los_session=; path=/; secure; httponly; samesite=lax"),
            listOf("los_session=a b; path=/; secure; httponly; samesite=lax"),
            listOf("los_session=a,b; path=/; secure; httponly; samesite=lax"),
            listOf("los_session=abc; path=/; secure; httponly; samesite=lax; x=\u0001"),
            listOf("los_session=abc; path=/; secure; httponly; samesite=lax; x=\u007F"),
            listOf("los_session=abc; domain=.os.notes.example; path=/; secure; httponly; samesite=lax"),
            listOf("los_session=abc; domain=notes.example; path=/; secure; httponly; samesite=lax"),
            listOf("los_session=abc; path=/app; secure; httponly; samesite=lax"),
            listOf("los_session=abc; path=/; httponly; samesite=lax"),
            listOf("los_session=abc; path=/; secure; samesite=lax"),
            listOf("los_session=abc; path=/; secure; httponly; samesite=none"),
            listOf("los_session=abc; path=/; Path=/; secure; httponly; samesite=lax"),
            listOf("los_session=abc; path=/; secure; httponly; samesite=lax; max-age=60"),
            listOf("los_session=abc; path=/; secure; httponly; samesite=lax; partitioned"),
            listOf("los_session=abc; path=/; expires=Wed, 31 Dec 2025 00:00:00 GMT; secure; httponly; samesite=lax"),
            listOf("los_session=abc; path=/; expires=tomorrow; secure; httponly; samesite=lax"),
        ).forEach { assertNull(it.toString(), SessionCookie.parseAll(it, now)) }
    }

    /** LoginIdentity: reserve keeps one account per device, bind and bindBeforeOpen fail closed. */
    @Test fun loginIdentity() {
        // writes logs each (id, pending) pair passed to the writer, whose return value is
        // persisted; the helper always reserves account a.
        val writes = mutableListOf<Pair<String, Boolean>>()
        fun reserve(stored: String?, provisional: Boolean, access: String?, persisted: Boolean = true) =
            LoginIdentity.reserve("a", access, { stored }, { provisional }, { id, pending -> writes += id to pending; persisted })
        // With nothing stored and a pending check, a is written as pending. A stored a, or a
        // provisional b with an ok check, is rewritten as a, not pending.
        assertEquals(LoginIdentity.Result.ALLOWED, reserve(null, false, "pending"))
        assertEquals(LoginIdentity.Result.ALLOWED, reserve("a", false, "pending"))
        assertEquals(LoginIdentity.Result.ALLOWED, reserve("b", true, "ok"))
        // A stored, non-provisional b refuses a without writing, so exactly three writes are
        // expected.
        assertEquals(LoginIdentity.Result.DIFFERENT_ACCOUNT, reserve("b", false, "ok"))
        assertEquals(listOf("a" to true, "a" to false, "a" to false), writes)
        // A failed write and a throwing read both give STORAGE_FAILED instead of an exception.
        assertEquals(LoginIdentity.Result.STORAGE_FAILED, reserve(null, false, "ok", persisted = false))
        assertEquals(LoginIdentity.Result.STORAGE_FAILED, LoginIdentity.reserve("a", "ok", { error("read") }, { false }, { _, _ -> true }))

        // bind is false whether the writer throws or returns false.
        assertFalse(LoginIdentity.bind { error("disk") })
        assertFalse(LoginIdentity.bind { false })
        var persisted = 0
        // A false first lambda returns true without asking the check, which would throw. A pending
        // or failed check also returns true, and persisted stays 0 across all three.
        assertTrue(LoginIdentity.bindBeforeOpen({ false }, { error("not asked") }, { persisted++; false }))
        assertTrue(LoginIdentity.bindBeforeOpen({ true }, { "pending" }, { persisted++; false }))
        assertTrue(LoginIdentity.bindBeforeOpen({ true }, { error("network") }, { persisted++; false }))
        assertEquals(0, persisted)
        // An ok check returns true only if the writer succeeds; the throwing writer counts
        // nothing, so persisted ends at 2.
        assertTrue(LoginIdentity.bindBeforeOpen({ true }, { "ok" }, { persisted++; true }))
        assertFalse(LoginIdentity.bindBeforeOpen({ true }, { "ok" }, { persisted++; false }))
        assertFalse(LoginIdentity.bindBeforeOpen({ true }, { "ok" }, { error("disk") }))
        assertEquals(2, persisted)
    }

    /** SessionVerification: 401 gives nothing, the body is capped, the time budget ends the read. */
    @Test fun sessionVerification() {
        // The reversed issued cookie goes through the default opener and must give null.
        Stubs.install(ApplicationProvider.getApplicationContext())
        assertNull(SessionVerification.read("los_session=" + SignInService.issue().reversed()))
        // A body of exactly 256 * 1024 bytes comes back whole; one byte more gives null.
        val limit = 256 * 1024
        assertEquals(limit, SessionVerification.read("c", open = { Served(200, ByteArray(limit) { 'x'.code.toByte() }) })!!.length)
        assertNull(SessionVerification.read("c", open = { Served(200, ByteArray(limit + 1)) }))
        // The clock jumps by 31_000_000_000 per call, so the budget runs out and the read must
        // throw SocketTimeoutException. The clock that runs backwards below must do the same.
        var clock = 0L
        assertThrows(SocketTimeoutException::class.java) {
            SessionVerification.read("c", { clock.also { clock += 31_000_000_000 } }, open = { Served(200, ByteArray(1)) })
        }
        clock = 10_000_000_000
        assertThrows(SocketTimeoutException::class.java) {
            SessionVerification.read("c", { clock.also { clock -= 1_000_000 } }, open = { Served(200, ByteArray(1)) })
        }
    }

    /** SyncState.parse: no kind is no state, counts default to 0, a view wins only when it has a title. */
    @Test fun syncState() {
        assertNull(SyncState.parse(null))
        assertNull(SyncState.parse(JSONObject().put("kind", " ")))
        // A null lastSyncedAt and an untitled view leave counts at 0, lastSynced null and the view
        // unused. uploadError then shows DANGER and the count with the detail.
        val bare = SyncState.parse(JSONObject().put("kind", "uploadError").put("lastSyncedAt", JSONObject.NULL).put("view", JSONObject()))!!
        assertEquals(SyncState("uploadError", 0, 0, null), bare)
        val shown = bare.presentation()
        assertEquals(SyncTone.DANGER, shown.tone)
        assertEquals("0 处没传上去：" + bare.detail, shown.statusLine)
        assertNull(shown.lastSynced)
        // A rejected count adds its own line but leaves 已同步 as the status.
        val counted = SyncState.parse(JSONObject().put("kind", "synced").put("rejected", 2))!!.presentation()
        assertEquals("有 2 处改动被云端拒绝，到电脑上处理。", counted.rejected)
        assertEquals("已同步", counted.statusLine)
        val view = SyncState.parse(JSONObject().put("kind", "synced").put("view", JSONObject().put("title", "云端拒绝").put("tone", "warn").put("detail", "看一下")))!!
        assertEquals("云端拒绝：看一下", view.presentation().statusLine)
    }

    /** DiagnosticReport keeps the 20 newest events without repeats and cuts a long WebView version. */
    @Test fun diagnosticReport() {
        // Times 1 to 22 alternate kinds, with even times EDITOR_READY, so 23 repeats the newest
        // kind and is dropped. The 20 newest then leave 3 through 22.
        val report = DiagnosticReport()
        (1L..22L).forEach { report.record(if (it % 2 == 0L) RuntimeEvent.EDITOR_READY else RuntimeEvent.EDITOR_LOADING, it) }
        report.record(RuntimeEvent.EDITOR_READY, 23)
        // The 100-character version must be cut to 80, and with EditorBuild's last field null the
        // text must contain fe_uncommitted=unknown.
        val text = report.render("1", 2, 35, "w".repeat(100), EditorBuild("c", "h", null), true, false)
        assertTrue(text.contains("webview_version=" + "w".repeat(80) + "\n"))
        assertTrue(text.contains("fe_uncommitted=unknown"))
        val events = text.substringAfter("recent_runtime_events:\n").lines().filter { it.isNotEmpty() }
        assertEquals((3L..22L).map { "${it}ms " + if (it % 2 == 0L) "EDITOR_READY" else "EDITOR_LOADING" }, events)
    }
}
