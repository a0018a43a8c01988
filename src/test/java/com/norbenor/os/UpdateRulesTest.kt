/*
 * Unit-tests the update rules directly, with no UI. FERules opens signed front-end manifests,
 * checks file paths, reads saved state, decides whether to download, and runs trial loads with
 * fallback. ApkRules checks a downloaded package; AndroidUpdates parses release manifests and
 * judges download pages; ShellVersionRules turns a version document into a verdict. The shared
 * fixtures are two 40-character commits and the shell version that saved FEState is tied to.
 * Refusals are checked by their exact messages or by a null result.
 */
package com.norbenor.os

import com.google.crypto.tink.subtle.Ed25519Sign
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The update rules: FERules, ApkRules, AndroidUpdates and ShellVersionRules. */
@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val a = "a".repeat(40)
    private val b = "b".repeat(40)
    /**
     * State saved under this version is kept only when read back with the same version.
     */
    private val shellVersion = "0.4.1+41"

    /** FERules.openEnvelope: only a payload signed by a given key opens; file list faults are refused. */
    @Test fun envelope() {
        // A fresh Ed25519 key pair for each run, published under the name main.
        val key = Ed25519Sign.KeyPair.newKeyPair()
        val keys = mapOf("main" to Base64.getEncoder().encodeToString(key.publicKey))
        // Builds a payload with sequence 3, commit a, minShellApi 6 and one entry per path. The
        // exact payload text is signed and wrapped in an envelope that names the key main.
        fun signed(vararg paths: String): String {
            val files = JSONArray()
            paths.forEach { files.put(JSONObject().put("path", it).put("sha256", "0".repeat(64)).put("size", 1)) }
            val text = JSONObject().put("format", 1).put("channel", "stable").put("sequence", 3).put("feCommit", a)
                .put("minShellApi", 6).put("files", files).toString()
            val signature = Base64.getEncoder().encodeToString(Ed25519Sign(key.privateKey).sign(text.toByteArray()))
            return JSONObject().put("format", 1).put("key", "main").put("payload", text).put("signature", signature).toString()
        }
        // Returns the message of the FERejected that openEnvelope must throw.
        fun refusal(text: String, keys: Map<String, String>) = assertThrows(FERejected::class.java) { FERules.openEnvelope(text, keys) }.message

        val manifest = FERules.openEnvelope(signed("index.html", "assets/app.js"), keys)
        assertEquals(listOf("index.html", "assets/app.js"), manifest.files.map { it.path })
        assertEquals(a to 3L, manifest.feCommit to manifest.sequence)
        // TRUSTED_KEYS has an entry named main with a different key, so the error is a bad
        // signature rather than an unknown key.
        assertEquals("签名不对", refusal(signed("index.html"), FERules.TRUSTED_KEYS))
        assertEquals("不认识的密钥 main", refusal(signed("index.html"), mapOf("backup" to keys.getValue("main"))))
        assertEquals("文件路径不合规：native-a1/navigation.js", refusal(signed("index.html", "native-a1/navigation.js"), keys))
        // Paths are compared without case, so Index.html duplicates index.html.
        assertEquals("文件路径重复：Index.html", refusal(signed("index.html", "Index.html"), keys))
        assertEquals("清单里没有 index.html", refusal(signed("app.js"), keys))
    }

    /** FERules.validPath: safe segments only, no empty, "." or ".." segment, at most 300 characters. */
    @Test fun paths() {
        assertTrue(FERules.validPath("assets/app-1.2@x.js"))
        assertTrue(FERules.validPath("native-a1x/a.js"))
        // Each of these fails: an empty segment, ".", "..", a backslash, and 301 characters, one
        // over the limit.
        listOf("a//b", "a/./b", "../a", "a\\b", "x".repeat(301))
            .forEach { assertFalse(it, FERules.validPath(it)) }
    }

    /** FERules.readState: a saved state reads back; another shell version or bad entries start over or are dropped. */
    @Test fun state() {
        val saved = FEState(shellVersion = shellVersion, active = FEVersion(a, 3), previous = FEVersion(b, 2), trial = FETrial(a, 1), bad = listOf(b), lastCheck = 9)
        assertEquals(saved to false, FERules.readState(saved.toJson(), shellVersion))
        // A different shell version discards everything and returns a default state, flagged true.
        assertEquals(FEState(shellVersion = "0.4.2+42") to true, FERules.readState(saved.toJson(), "0.4.2+42"))
        // An uppercase trial commit drops the trial. Of the 26 bad entries, "x" is dropped as
        // malformed and only the last 20 of the remaining 25 are kept (6..25).
        val raw = saved.toJson().put("trial", JSONObject().put("commit", a.uppercase()).put("attempts", 1))
            .put("bad", JSONArray(listOf("x") + (1..25).map { "%040d".format(it) }))
        val (read, fresh) = FERules.readState(raw, shellVersion)
        assertFalse(fresh)
        assertNull(read.trial)
        assertEquals((6..25).map { "%040d".format(it) }, read.bad)
        assertEquals(FEVersion(a, 3), read.active)
    }

    /** FERules.shouldDownload: shell API, bad, present and older manifests are skipped; a newer one is taken. */
    @Test fun download() {
        // api is the manifest's minShellApi, which defaults to 6, the value this shell accepts.
        fun manifest(commit: String, sequence: Long, api: Int = 6) = FEManifest(1, "stable", sequence, commit, null, "", api, "", emptyList())
        val state = FEState(shellVersion = shellVersion, active = FEVersion(a, 5), pending = FEVersion(b, 7), bad = listOf("c".repeat(40)))
        assertEquals("要外壳 7，本机 6", FERules.shouldDownload(manifest("d".repeat(40), 9, 7), state))
        assertEquals("这个提交在本机起不来过", FERules.shouldDownload(manifest("c".repeat(40), 9), state))
        assertEquals("已经有了", FERules.shouldDownload(manifest(b, 9), state))
        // Sequence 7 is refused and 8 accepted while active is 5, so a new manifest must beat the
        // pending sequence, not only the active one.
        assertEquals("不比本机的新", FERules.shouldDownload(manifest("d".repeat(40), 7), state))
        assertNull(FERules.shouldDownload(manifest("d".repeat(40), 8), state))
    }

    /** FERules.beforeLoad/booted/keepCommits: a pending switch is tried twice, then reverted and marked bad; a booted one stays; missing files are dropped. */
    @Test fun trial() {
        val all = { _: String -> true }
        // beforeLoad returns the new state, the commit to load and the events. A pending commit
        // becomes a trial on attempt 1.
        val (s1, load1, ev1) = FERules.beforeLoad(FEState(shellVersion = shellVersion, active = FEVersion(a, 1), pending = FEVersion(b, 2)), all)
        assertEquals(b, load1)
        assertEquals(listOf(FEEvent("switched", b)), ev1)
        assertEquals(FETrial(b, 1), s1.trial)
        // During a trial both the trial commit and the fallback commit must keep their files.
        assertEquals(setOf(a, b), FERules.keepCommits(s1))
        val s2 = FERules.beforeLoad(s1, all).first
        // The third load without booted reverts to a, adds b to bad and clears previous.
        val (s3, load3, ev3) = FERules.beforeLoad(s2, all)
        assertEquals(a, load3)
        assertEquals(listOf(FEEvent("reverted", b, a)), ev3)
        assertEquals(listOf(b), s3.bad)
        assertNull(s3.previous)
        // booted after the second attempt ends the trial, so b keeps loading with no trial.
        val kept = FERules.beforeLoad(FERules.booted(s2), all)
        assertEquals(b to null, kept.second to kept.first.trial)
        // When the files for active b are missing, loading falls back to a and reports missing.
        assertEquals(a to listOf(FEEvent("missing", b)), FERules.beforeLoad(s1.copy(trial = null), { it == a }).let { it.second to it.third })
        // A pending commit whose files are missing is dropped before any trial begins.
        val missing = FERules.beforeLoad(FEState(shellVersion = shellVersion, active = FEVersion(a, 1), pending = FEVersion(b, 2)), { it == a })
        assertEquals(Triple(a, null, listOf(FEEvent("missing", b))), Triple(missing.second, missing.first.pending, missing.third))
    }

    /** ApkRules.check: package, version, one signer, manifest signer and installed signer must all match. */
    @Test fun apk() {
        val cert = "ab".repeat(32)
        val release = AndroidRelease(42, "0.4.2", 28, "https://os.updates.example/", "com.norbenor.os", apk = ApkInfo("u", "0".repeat(64), 1, cert))
        // Every default matches, so each call changes one argument and returns the refusal
        // message, or null when accepted.
        fun refusal(rel: AndroidRelease = release, pkg: String? = "com.norbenor.os", code: Long? = 42, archive: List<String> = listOf(cert), installed: List<String> = listOf(cert)) =
            runCatching { ApkRules.check(rel, "com.norbenor.os", pkg, code, archive, installed) }.exceptionOrNull()?.message
        assertNull(refusal())
        assertEquals("清单没有安装包信息", refusal(rel = release.copy(apk = null)))
        assertEquals("安装包不是 cando-os", refusal(pkg = "com.example"))
        assertEquals("安装包版本和清单不一致", refusal(code = 41))
        // Two signers in the archive are treated as unreadable.
        assertEquals("安装包签名读不出来", refusal(archive = listOf(cert, cert)))
        // When archive and installed agree with each other but not with the manifest, the manifest
        // mismatch is reported.
        assertEquals("安装包签名和清单不一致", refusal(archive = listOf("cd".repeat(32)), installed = listOf("cd".repeat(32))))
        assertEquals("安装包签名和手机上的 cando-os 不一致", refusal(installed = listOf("cd".repeat(32))))
    }

    /** AndroidUpdates.parse/safePage: a bad release field refuses the manifest, a bad package field only drops the package. */
    @Test fun releaseManifest() {
        // The hash is uppercase and the certificate uses colons, which checks that parsing
        // normalizes both.
        fun json(apkUrl: String = "https://download.updates.example/cando-os/android/cando-os-42.apk") = JSONObject()
            .put("versionCode", 42).put("versionName", "0.4.2").put("minSdk", 28).put("applicationId", "com.norbenor.os")
            .put("downloadPage", "https://os.updates.example/android").put("apkUrl", apkUrl)
            .put("sha256", "AB".repeat(32)).put("size", 100).put("certificateSha256", "CD:".repeat(31) + "CD")
        val release = AndroidUpdates.parse(json().toString())
        // Both digests are normalized to lowercase hex, and the colons are removed.
        assertEquals(ApkInfo(json().getString("apkUrl"), "ab".repeat(32), 100, "cd".repeat(32)), release.apk)
        // A bad package field, a size given as a string, drops only apk and keeps the release.
        assertNull(AndroidUpdates.parse(json().put("size", "100").toString()).apk)
        assertNull(AndroidUpdates.parse(json("https://download.updates.example/other/a.apk").toString()).apk)
        // A local http URL is accepted only with testLocal = true.
        assertNull(AndroidUpdates.parse(json("http://127.0.0.1/a.apk").toString()).apk)
        assertEquals("http://127.0.0.1/a.apk", AndroidUpdates.parse(json("http://127.0.0.1/a.apk").toString(), testLocal = true).apk?.url)
        // Bad release fields throw instead: a wrong application id, a string versionCode, a NUL in
        // the notes, or a download page on another host.
        listOf(json().put("applicationId", "com.example"), json().put("versionCode", "42"),
            json().put("releaseNotes", "a\u0000b"), json().put("downloadPage", "https://example.com/"))
            .forEach { assertThrows(IllegalArgumentException::class.java) { AndroidUpdates.parse(it.toString()) } }
        assertTrue(AndroidUpdates.safePage("https://os.updates.example/any/page"))
        assertTrue(AndroidUpdates.safePage("https://download.updates.example/cando-os/android/index.html"))
        // Refused pages: plain http, a fragment, a path outside the allowed prefix, a ".."
        // segment, and an unknown host.
        listOf("http://os.updates.example/", "https://os.updates.example/#x", "https://download.updates.example/other/",
            "https://download.updates.example/cando-os/android/../x", "https://evil.example/")
            .forEach { assertFalse(it, AndroidUpdates.safePage(it)) }
    }

    /** ShellVersionRules.evaluate: below min blocks, below latest reminds, a malformed document gives no verdict. */
    @Test fun shellVersions() {
        // Builds a document with the given format and, unless android is null, an android section;
        // it is evaluated for installed code 41.
        fun verdict(android: String?, format: String = "1") =
            ShellVersionRules.evaluate("""{"format": $format${android?.let { ", \"android\": $it" }.orEmpty()}}""", "android", 41)
        // min 42 is above 41, so the verdict is BLOCK, carrying latest as the string "43".
        assertEquals(ShellVerdict(ShellVerdict.Action.BLOCK, "43", "0.4.3", "x"), verdict("""{"min": 42, "latest": 43, "version": "0.4.3", "notes": "x"}"""))
        assertEquals(ShellVerdict.Action.REMIND, verdict("""{"min": 41, "latest": 42}""")?.action)
        // A whole-number 41.0 is read as 41, equal to the installed code, so no action.
        assertEquals(ShellVerdict.Action.NONE, verdict("""{"min": 40, "latest": 41.0}""")?.action)
        assertEquals(ShellVerdict.Action.NONE, verdict(null)?.action)
        // No verdict for: a string format, min above latest, a fractional latest, non-string
        // notes, a null android section, or a document past MAX_BYTES.
        listOf(verdict("""{"min": 41, "latest": 42}""", "\"1\""), verdict("""{"min": 43, "latest": 42}"""),
            verdict("""{"min": 41, "latest": 42.5}"""), verdict("""{"min": 41, "latest": 42, "notes": 5}"""), verdict("null"),
            ShellVersionRules.evaluate("""{"format": 1, "pad": "${"x".repeat(ShellVersionRules.MAX_BYTES)}"}""", "android", 41))
            .forEach { assertNull(it) }
    }
}
