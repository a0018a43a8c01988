/*
 * Drives the app under Robolectric through three update paths: the Android release reminder and
 * APK download, the shell version gate, and the editor hot update. Each test builds an AppRun and
 * publishes the server answers with DownloadServers.put before run.start(), because the checks
 * fetch them during startup. It then polls the UI text, the preferences or the files in
 * noBackupFilesDir with run.until. The companion builds the bodies that are served: the release
 * manifest, the version file and a signed editor envelope.
 */
package com.norbenor.os

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import com.google.crypto.tink.subtle.Ed25519Sign
import com.norbenor.os.stubs.DownloadServers
import com.norbenor.os.stubs.EditorPage
import java.io.File
import java.security.MessageDigest
import java.time.Duration
import java.util.Base64
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** App update, shell version gate, editor hot updates. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    /**
     * The empty rule launches no activity of its own, so its node queries act on whatever activity
     * AppRun starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var run: AppRun

    /**
     * runCatching also covers a test that failed before run was assigned, since reading an unset
     * lateinit throws; the test's own failure is what gets reported.
     */
    @After fun close() { runCatching { run.scenario.close() } }

    /** The automatic check reminds, 查看 opens settings and dismisses this version, the manual check and download run until verify refuses the stand-in's package. */
    @Test fun appUpdate() {
        run = AppRun(compose)
        val apk = "stand-in package, not signed by cando-os".toByteArray()
        DownloadServers.put(APK, apk)
        // versionName is derived as 0.4.(code - 40), so 42 gives the "0.4.2" looked for next.
        DownloadServers.put(AndroidUpdates.MANIFEST, release(42, apk))
        run.start()
        run.until { "新版本 0.4.2" in run.text() && "稍后" in run.text() }
        compose.onNodeWithText("查看").performClick()
        run.until { "检查更新" in run.text() && "稍后" !in run.text() }
        // Tapping 查看 is expected to store 42 as dismissed-version, so the automatic reminder for
        // this release is not shown again.
        assertEquals(42, run.app.getSharedPreferences("android-updates", Context.MODE_PRIVATE).getInt("dismissed-version", 0))
        compose.onNodeWithText("检查更新").performScrollTo().performClick()
        run.until { "外壳 v0.4.1：有新版 v0.4.2" in run.text() }
        compose.onNodeWithText("下载并安装").performScrollTo().performClick()
        run.until { "安装包不是 cando-os" in run.text() && "再试一次" in run.text() }
        // The refused package must leave no cando-os-42.apk behind; the name matches the last
        // segment of APK.
        assertFalse(File(ApkUpdate.dir(run.app), "cando-os-42.apk").exists())
    }

    /** A BLOCK verdict shows UpdateBlockScreen; a later REMIND lifts it and the release reminds. */
    @Test fun shellVersionGate() {
        run = AppRun(compose)
        // With a null apk the manifest has no apkUrl, size or hashes, only the download page; its
        // versionName is 0.4.3.
        DownloadServers.put(AndroidUpdates.MANIFEST, release(43, null))
        DownloadServers.put(ShellVersionCheck.URL, versions(min = 42))
        run.start()
        run.until { "需要更新 cando-os" in run.text() }
        assertTrue("请更新到 0.4.3 后继续使用" in run.text() && "去下载新版" in run.text())
        DownloadServers.put(ShellVersionCheck.URL, versions(min = 41))
        // Advancing the main looper an hour runs delayed work, and going to STARTED then RESUMED
        // gives a pause and resume; between them the app gets the chance to refetch the lowered
        // min.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        run.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        run.until { "需要更新 cando-os" !in run.text() && "新版本 0.4.3" in run.text() }
    }

    /** A pending editor switches on prepare, is served from its folder and its trial boot is marked; the outdated message checks the stand-in's manifest, which the Ed25519 check refuses. */
    @Test fun editorHotUpdate() {
        run = AppRun(compose)
        val commit = "1".repeat(40)
        val dir = File(run.app.noBackupFilesDir, "fe-updates")
        File(dir, "$commit/index.html").apply { parentFile!!.mkdirs(); writeText("<!doctype html>") }
        File(dir, "$commit/version.json").writeText("""{"build": 7}""")
        File(dir, "state.json").writeText(FEState(shellVersion = "0.4.1+41", pending = FEVersion(commit, 5)).toJson().toString())
        val key = Ed25519Sign.KeyPair.newKeyPair()
        val served = envelope(key, "2".repeat(40))
        DownloadServers.put("https://download.norbenor.com/cando-os/fe/stable.json", served.toByteArray())
        // prepared is cleared before onCreate is called again, so the application start runs
        // against the files written above.
        FEUpdates.prepared = false
        (run.app as CandoApplication).onCreate()
        run.start()
        // Passes once active holds the pending commit and trial is null.
        run.until { JSONObject(File(dir, "state.json").readText()).let { it.getJSONObject("active").getString("commit") == commit && it.isNull("trial") } }
        compose.onNodeWithContentDescription("菜单").performClick()
        run.idle()
        compose.onNodeWithText("设置").performScrollTo().performClick()
        run.until { "内核 build 7" in run.text() }
        EditorPage.outdated(run.web)
        run.until { run.page.upgradeState == "waiting" }
        assertTrue(ShadowLog.getLogsForTag("fe-update").any { it.msg == "新版被拒：签名不对" })
        assertEquals("2".repeat(40), FERules.openEnvelope(served, mapOf("main" to b64(key.publicKey))).feCommit)
        assertTrue(JSONObject(File(dir, "state.json").readText()).isNull("pending"))
    }

    private companion object {
        const val APK = "https://download.updates.example/cando-os/android/cando-os-42.apk"

        fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

        fun release(code: Int, apk: ByteArray?): ByteArray = JSONObject()
            .put("versionCode", code).put("versionName", "0.4.${code - 40}").put("minSdk", 28)
            .put("downloadPage", "https://os.updates.example/android/").put("applicationId", "com.norbenor.os")
            .apply {
                // sha256 is lowercase hex, two digits per byte, 64 characters in all;
                // certificateSha256 is a fixed value of the same length.
                if (apk != null) put("apkUrl", APK).put("size", apk.size).put("certificateSha256", "ab".repeat(32))
                    .put("sha256", MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) })
            }.toString().toByteArray()

        /**
         * Only min varies; latest 43 and version 0.4.3 match release(43, null).
         */
        fun versions(min: Int): ByteArray =
            """{"format": 1, "android": {"min": $min, "latest": 43, "version": "0.4.3"}}""".toByteArray()

        fun envelope(key: Ed25519Sign.KeyPair, commit: String): String {
            val index = "<!doctype html>".toByteArray()
            val payload = JSONObject().put("format", 1).put("channel", "stable").put("sequence", 9).put("feCommit", commit)
                .put("minShellApi", 1).put("files", JSONArray().put(JSONObject().put("path", "index.html")
                    .put("sha256", FERules.sha256(index)).put("size", index.size))).toString()
            return JSONObject().put("format", 1).put("key", "main").put("payload", payload)
                .put("signature", b64(Ed25519Sign(key.privateKey).sign(payload.toByteArray()))).toString()
        }
    }
}
