/*
 * Fetches the versions document over HTTP, passes the body to ShellVersionRules.evaluate, and
 * keeps the last usable verdict together with the elapsed-realtime moment it arrived. Callers can
 * read dueForForegroundCheck and then call check. Because check is synchronized, fetches never
 * overlap, and the volatile fields make the results visible to readers on other threads. Every
 * kind of failure leaves the earlier verdict in place.
 */
package com.norbenor.os

import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URI

/** Thin I/O wrapper around [ShellVersionRules]. No version comparison here. */
class ShellVersionCheck(
    private val current: Long,
    private val url: String = URL,
    /** Injected clock. */
    private val now: () -> Long = { SystemClock.elapsedRealtime() },
    /** One call: (status, body). Non-200 means no verdict, never a block. */
    private val fetchText: (String) -> Pair<Int, String> = { ShellVersionCheck.download(it) },
) {
    /** When the last usable check landed (0 = never). */
    @Volatile
    private var lastResultAt = 0L

    @Volatile
    var verdict: ShellVerdict? = null
        private set

    // This is true before the first usable check, and again once FOREGROUND_CHECK_AFTER_MS (one
    // hour) has passed since that check.
    val dueForForegroundCheck get() =
        lastResultAt == 0L || now() - lastResultAt >= FOREGROUND_CHECK_AFTER_MS

    /** One fetch; true when a usable verdict landed. Any failure keeps the
     *  last one — a dead network must never turn into a block. */
    @Synchronized
    fun check(): Boolean {
        val (status, text) = try {
            fetchText(url)
        } catch (_: Throwable) {
            // Exceptions from fetchText, including the oversize throw in download, become false
            // rather than a verdict.
            return false
        }
        if (status != 200) return false
        // A body that fails validation gets the same treatment as a network failure, so no verdict
        // is stored.
        verdict = ShellVersionRules.evaluate(text, "android", current) ?: return false
        // The time is stamped only on success, so after a failed fetch the check stays due.
        lastResultAt = now()
        return true
    }

    companion object {
        const val SAVE_WAIT_MS = 5_000L

        const val URL = "https://downloads.example/os/shell/versions.json"

        const val DOWNLOAD_PAGE =
            "https://downloads.example/os/android/index.html"

        const val FOREGROUND_CHECK_AFTER_MS = 3_600_000L

        fun download(url: String): Pair<Int, String> {
            val connection = URI(url).toURL().openConnection() as HttpURLConnection
            return try {
                connection.apply {
                    connectTimeout = 12_000
                    readTimeout = 12_000
                    // Redirects are not followed, so a 3xx response comes back as a non-200 status
                    // and produces no verdict.
                    instanceFollowRedirects = false
                    useCaches = false
                    setRequestProperty("User-Agent", UserAgent.native())
                    setRequestProperty("Accept", "application/json")
                    setRequestProperty("Cache-Control", "no-cache")
                }
                val status = connection.responseCode
                if (status != 200) {
                    // For a non-200 response the body is never read, and an empty string is
                    // returned with the status.
                    status to ""
                } else {
                    val bytes = connection.inputStream.use { input ->
                        val out = ByteArrayOutputStream()
                        val chunk = ByteArray(4096)
                        while (true) {
                            val read = input.read(chunk)
                            if (read < 0) break
                            // The size is checked before each write, which caps the body at
                            // MAX_BYTES. For example, 64,000 bytes already held plus a 4,096-byte
                            // chunk exceeds 65,536, so download throws and check returns false.
                            if (out.size() + read > ShellVersionRules.MAX_BYTES) {
                                throw IllegalStateException("Check failed.")
                            }
                            out.write(chunk, 0, read)
                        }
                        out.toByteArray()
                    }
                    200 to String(bytes, Charsets.UTF_8)
                }
            } finally {
                // This runs both after a normal return and after the oversize throw.
                connection.disconnect()
            }
        }
    }
}
