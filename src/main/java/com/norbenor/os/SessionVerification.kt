/*
 * Makes one HTTPS GET with the given cookie and returns the body text of a 200 response, bounded
 * by size and by a 30-second overall time budget. The clock and the connection factory are
 * parameters, so timing and transport can be replaced. An outdated build raises
 * ClientOutdatedException, an exhausted budget raises SocketTimeoutException, and any other status
 * gives null.
 */
package com.norbenor.os

import java.io.ByteArrayOutputStream
import java.net.SocketTimeoutException
import java.net.URL
import javax.net.ssl.HttpsURLConnection

/** Reads /api/auth/me with the given cookie. Returns the body of a 200 response when it fits
 *  within [LIMIT] bytes, otherwise null. */
object SessionVerification {
    private const val LIMIT = 256 * 1024

    fun read(
        cookie: String,
        nowNanos: () -> Long = System::nanoTime,
        clientBuild: Int? = ClientBuild.current(),
        userAgent: String = UserAgent.native(),
        open: () -> HttpsURLConnection = { URL(WebPolicy.ME).openConnection() as HttpsURLConnection },
    ): String? {
        // A 30-second budget starts here; each read timeout is taken from what remains of it,
        // capped at 15 seconds, and is renewed before every body read.
        val startNanos = nowNanos()
        val connection = open()
        try {
            // With redirects off, a 3xx response is returned as it is and fails the 200 check.
            connection.instanceFollowRedirects = false
            connection.connectTimeout = 15_000
            connection.readTimeout = remaining(nowNanos, startNanos).toInt()
            connection.setRequestProperty("Cookie", cookie)
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("User-Agent", userAgent)
            clientBuild?.let { connection.setRequestProperty(ClientBuild.HEADER, it.toString()) }
            // HTTP 426 signals that this client build is no longer accepted.
            if (connection.responseCode == 426) throw ClientOutdatedException()
            if (connection.responseCode != 200) return null
            val body = connection.inputStream.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(8192)
                // Reads at most LIMIT + 1 bytes. Reaching that extra byte ends the loop and shows
                // the body is too large, and the size check below turns that into null.
                while (output.size() <= LIMIT) {
                    connection.readTimeout = remaining(nowNanos, startNanos).toInt()
                    val count = input.read(buffer, 0, minOf(buffer.size, LIMIT + 1 - output.size()))
                    if (count < 0) break
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            // The result is unused: the call is there to throw if the budget ran out during the
            // last read.
            remaining(nowNanos, startNanos)
            return body.takeIf { it.size <= LIMIT }?.toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    }

    private fun remaining(nowNanos: () -> Long, startNanos: Long): Long {
        val elapsed = (nowNanos() - startNanos) / 1_000_000
        // A negative elapsed time means the clock went backwards and counts as expired. For
        // example, 20 000 ms elapsed gives a 10 000 ms timeout, and 5 000 ms elapsed gives the 15
        // 000 ms cap.
        if (elapsed < 0 || elapsed >= 30_000) throw SocketTimeoutException("Session verification deadline")
        return minOf(15_000L, 30_000L - elapsed)
    }
}
