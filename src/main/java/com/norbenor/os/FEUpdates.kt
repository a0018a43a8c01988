/*
 * Process-wide update singleton. It holds the current updater, cross-thread flags and a timestamp,
 * and a single-thread executor that runs queued tasks one at a time. prepareOnce guards a one-time
 * prepare with the object's monitor. fetch makes a blocking HTTP request and returns the status
 * with the body.
 */
package com.norbenor.os

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The in-process update service: the shared updater, its worker thread and
 * the HTTP fetch helper.
 */
object FEUpdates {
    /** Whether [prepareOnce] has already run in this process. */
    internal var prepared = false
    val worker: ExecutorService = Executors.newSingleThreadExecutor()
    @Volatile var checksStarted = false
    @Volatile var backgroundSince = 0L
    @Volatile var updater: FEUpdater? = null

    /** Runs [FEUpdater.prepare] at most once per process; true on the first call. */
    fun prepareOnce(): Boolean = synchronized(this) {
        // prepared is set before prepare runs, so a null updater still uses up the single call.
        if (prepared) false else { prepared = true; updater?.prepare(); true }
    }

    fun fetch(url: String): Pair<Int, ByteArray> {
        val c = (URL(url).openConnection() as HttpURLConnection).apply {
            useCaches = false
            setRequestProperty("User-Agent", UserAgent.native())
            connectTimeout = 15000
            readTimeout = 60000
            instanceFollowRedirects = false // only a direct 200 has its body read
        }
        return try {
            val code = c.responseCode
            // Any code other than 200, redirects included, yields an empty body. Exceptions
            // propagate after disconnect.
            code to if (code == HttpURLConnection.HTTP_OK) {
                c.inputStream.use { it.readBytes() }
            } else ByteArray(0)
        } finally {
            c.disconnect()
        }
    }
}
