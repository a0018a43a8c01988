/*
 * Downloads the JSON update manifest, checks every field into an AndroidRelease and turns the
 * result into a status line for the user. fetch reads the body under a 24-second deadline and
 * passes it to parse. parse checks the release fields, uses safePage for the download page, and
 * calls apk, which uses safeApk for the package URL. message compares the release with the running
 * build. The testLocal flag travels down the same path and lets apk URLs use plain http to
 * 127.0.0.1.
 */
package com.norbenor.os

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.URI
import org.json.JSONException
import org.json.JSONObject

object AndroidUpdates {
    const val MANIFEST = "https://download.updates.example/cando-os/android/latest.json"
    private const val DOWNLOAD_HOST = "download.updates.example"
    /**
     * Upper bound for the declared APK size, 512 MiB.
     */
    private const val MAX_APK_BYTES = 512L * 1024L * 1024L
    /**
     * Matches exactly 64 lowercase hex digits; callers lowercase the input first.
     */
    private val HEX64 = Regex("[0-9a-f]{64}")

    /**
     * Any URI syntax error is caught by runCatching and becomes false. A query, fragment, user
     * info, ".." in the path or a name not ending in ".apk" is rejected before the host check.
     */
    fun safeApk(url: String, testLocal: Boolean = false): Boolean = runCatching {
        val uri = URI(url)
        if (uri.rawQuery != null || uri.fragment != null || uri.userInfo != null) return false
        if (uri.rawPath.contains("..")) return false
        if (!uri.rawPath.endsWith(".apk")) return false
        (WebPolicy.secure(uri) &&
            uri.host == DOWNLOAD_HOST &&
            uri.rawPath.startsWith("/cando-os/android/")) ||
            (testLocal && uri.scheme == "http" && uri.host == "127.0.0.1")
    }.getOrDefault(false)

    /**
     * A missing field or failed check makes this null, so the release is still returned without a
     * package.
     */
    private fun apk(json: JSONObject, testLocal: Boolean): ApkInfo? = runCatching {
        val url = json.getString("apkUrl")
        val sha = json.getString("sha256").lowercase()
        // Only a JSON integer counts: a double or a string such as "100" gives null, as does 0 or
        // anything above MAX_APK_BYTES.
        val size = json.get("size").let { if (it is Int || it is Long) (it as Number).toLong() else null }
            ?.takeIf { it in 1..MAX_APK_BYTES }
            ?: return@runCatching null
        // Colon-separated fingerprints such as "AB:CD:…" are lowercased and stripped to plain hex
        // before the length check.
        val certificate = json.getString("certificateSha256").lowercase().replace(":", "")
        if (!safeApk(url, testLocal) || !HEX64.matches(sha) || !HEX64.matches(certificate)) return@runCatching null
        ApkInfo(url, sha, size, certificate)
    }.getOrNull()

    @Throws(JSONException::class)
    fun parse(
        text: String,
        applicationId: String = BuildConfig.APPLICATION_ID,
        testLocal: Boolean = false,
    ): AndroidRelease {
        val json = JSONObject(text)
        val code = json.get("versionCode")
        val minSdk = json.get("minSdk")
        // A failed require throws IllegalArgumentException, not JSONException. A string like "7"
        // fails the is Int test.
        require(code is Int && code > 0 && minSdk is Int && minSdk >= 28)
        val name = json.getString("versionName")
        require(name.isNotBlank() && name.length <= 80)
        val page = json.getString("downloadPage")
        require(safePage(page))
        val appId = json.getString("applicationId")
        require(appId == applicationId)
        // releaseNotes is optional, but if present it must be a JSON string. Notes may keep
        // newline, carriage return and tab, while the name rejects every control character and
        // DEL.
        val notes = if (json.has("releaseNotes")) json.get("releaseNotes").also { require(it is String) } as String else ""
        require(notes.length <= 4000 && notes.none { it.code < 32 && it !in "\n\r\t" })
        require(name.none { it.code < 32 || it.code == 127 })
        return AndroidRelease(code, name, minSdk, page, appId, notes, apk(json, testLocal))
    }

    /**
     * The page host os.updates.example is accepted with any path. The download host is accepted
     * only under the Android folder and without "..".
     */
    fun safePage(page: String): Boolean = runCatching {
        val uri = URI(page)
        WebPolicy.secure(uri) &&
            uri.fragment == null &&
            (uri.host == "os.updates.example" ||
                (uri.host == DOWNLOAD_HOST &&
                    uri.rawPath.startsWith("/cando-os/android/") &&
                    !uri.rawPath.contains("..")))
    }.getOrDefault(false)

    fun message(
        release: AndroidRelease,
        code: Int,
        sdk: Int,
        debug: Boolean,
        shell: String = UpdateCheckText.shellName(BuildConfig.VERSION_NAME),
    ): String {
        // "1.2" becomes "v1.2", and "v1.2" is left as it is.
        val version = if (release.name.startsWith("v")) release.name else "v${release.name}"
        // The order of branches decides the text. With release code 12 and running code 12, the
        // result is "latest" even if the SDK is too old.
        return when {
            debug -> "$shell：正式版 $version 已发布；当前是开发版，由开发方更新"
            release.code <= code -> UpdateCheckText.latest(shell)
            sdk < release.minSdk -> "$shell：有新版 $version，需要 Android API ${release.minSdk} 或更高版本"
            release.apk != null -> "$shell：有新版 $version"
            else -> "$shell：有新版 $version，可以去下载页下载 APK 覆盖安装"
        }
    }

    @Throws(IOException::class, JSONException::class)
    fun fetch(
        url: String = MANIFEST,
        applicationId: String = BuildConfig.APPLICATION_ID,
        testLocal: Boolean = false,
        nowNanos: () -> Long = System::nanoTime,
        open: () -> HttpURLConnection = { URI(url).toURL().openConnection() as HttpURLConnection },
    ): AndroidRelease? {
        // Elapsed time is measured from before the connection opens, so the connection setup
        // counts toward the deadline.
        val started = nowNanos()
        // Read timeout left before the overall 24-second deadline, capped at 12 seconds.
        fun remaining(): Int {
            val elapsed = (nowNanos() - started) / 1_000_000
            // A negative elapsed time from a misbehaving clock also ends the fetch.
            if (elapsed < 0 || elapsed >= 24_000) throw SocketTimeoutException("Update deadline")
            // At 15,000 ms elapsed this gives min(12,000, 9,000) = 9,000 ms.
            return minOf(12_000L, 24_000L - elapsed).toInt()
        }
        val connection = open()
        try {
            connection.apply {
                connectTimeout = 12_000
                readTimeout = remaining()
                // Redirects are not followed, so a 3xx status falls into the error branch.
                instanceFollowRedirects = false
                setRequestProperty("User-Agent", UserAgent.native())
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Cache-Control", "no-cache")
            }
            when (connection.responseCode) {
                200 -> Unit
                // 404 means no manifest is published, and the caller gets null instead of an
                // error.
                404 -> return null
                else -> throw IllegalStateException("更新清单不可用")
            }
            connection.inputStream.use { input ->
                val bytes = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    // Refreshing the timeout before every read keeps the total read time inside
                    // the 24-second deadline.
                    connection.readTimeout = remaining()
                    val read = input.read(buffer)
                    if (read < 0) break
                    // Once the body would pass 64 KiB, check throws IllegalStateException.
                    check(bytes.size() + read <= 64 * 1024)
                    bytes.write(buffer, 0, read)
                }
                // This re-checks the deadline after the last read, before parsing.
                remaining()
                return parse(bytes.toString("UTF-8"), applicationId, testLocal)
            }
        } finally {
            // This also runs on the 404 return and on every thrown error.
            connection.disconnect()
        }
    }
}
