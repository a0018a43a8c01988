/*
 * Stand-in for the download servers: the release manifest and APK (AndroidUpdates, ApkUpdate), the
 * shell version file (ShellVersionCheck) and the editor update files (FEUpdater via FEUpdates.fetch)
 * are plain files that a run puts under [DownloadServers.root] as <host>/<path>; a GET answers 200
 * with the file or 404. The code's own URLs reach it through a URLStreamHandlerFactory (StubNetwork)
 * that sends WebPolicy.HOST to the sign-in stand-in and the code's download hosts, 127.0.0.1 and
 * any host the run made a folder for to these files; every other http(s) host is unknown, as on a
 * machine without network, so a run sends nothing out. No certificate is presented: a caller that
 * asked for one would fail.
 */
package com.norbenor.os.stubs

import com.norbenor.os.AndroidUpdates
import com.norbenor.os.ShellVersionCheck
import com.norbenor.os.WebPolicy
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.InputStream
import java.net.URI
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.net.UnknownHostException
import java.security.cert.Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLPeerUnverifiedException

object DownloadServers {
    @Volatile lateinit var root: File

    /** The file that answers GET [url]. */
    fun file(url: String): File = URI(url).let { File(File(root, it.host), it.rawPath.removePrefix("/")) }

    /** Publishes [bytes] at [url]. */
    fun put(url: String, bytes: ByteArray): File = file(url).apply { parentFile?.mkdirs(); writeBytes(bytes) }

    internal fun serves(host: String) =
        host in setOf(URI(AndroidUpdates.MANIFEST).host, URI(ShellVersionCheck.URL).host, "127.0.0.1") ||
            File(root, host).isDirectory

    internal fun answer(url: URL): StubResponse {
        val folder = File(root, url.host)
        val file = File(folder, url.path.removePrefix("/"))
        return if (file.canonicalPath.startsWith(folder.canonicalPath + File.separator) && file.isFile)
            StubResponse(200, file.readBytes(), URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
        else StubResponse(404)
    }
}

class StubResponse(val code: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json")

/** One request to a stand-in server; the answer is computed from the request headers on connect. */
internal class StubConnection(url: URL, private val serve: (headers: (String) -> String?) -> StubResponse) : HttpsURLConnection(url) {
    private var response: StubResponse? = null

    private fun answered(): StubResponse = response ?: run {
        val headers = requestProperties
        serve { name -> headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull() }
    }.also { response = it; connected = true }

    override fun connect() { answered() }
    override fun getResponseCode() = answered().code
    override fun getResponseMessage() = when (answered().code) { 200 -> "OK"; 401 -> "Unauthorized"; 404 -> "Not Found"; 426 -> "Upgrade Required"; else -> "" }
    override fun getInputStream(): InputStream = answered().let {
        if (it.code >= 400) throw FileNotFoundException(url.toString()) else ByteArrayInputStream(it.body)
    }
    override fun getErrorStream(): InputStream? = response?.takeIf { it.code >= 400 }?.let { ByteArrayInputStream(it.body) }
    override fun getContentLengthLong() = answered().body.size.toLong()
    override fun getContentType() = answered().type
    override fun getHeaderField(name: String?): String? = when (name?.lowercase()) {
        "content-type" -> contentType
        "content-length" -> contentLengthLong.toString()
        else -> null
    }
    override fun disconnect() {}
    override fun usingProxy() = false
    override fun getCipherSuite() = "TLS_AES_128_GCM_SHA256"
    override fun getLocalCertificates(): Array<Certificate>? = null
    override fun getServerCertificates(): Array<Certificate> = throw SSLPeerUnverifiedException("stand-in server has no certificate")
}

/** Routes the code's URLs to the stand-ins; the JVM-wide factory is set once and asks the current sandbox. */
object StubNetwork {
    @Volatile private var installed = false

    internal fun install() {
        if (!installed) runCatching {
            val https = URL("https://localhost/")
            val http = URL("http://localhost/")
            URL.setURLStreamHandlerFactory { protocol ->
                when (protocol) { "https" -> Routed(https); "http" -> Routed(http); else -> null }
            }
        }
        installed = true
    }

    /** The stand-in connection for [url]; before install every host is unknown. */
    @JvmStatic fun route(url: URL): URLConnection = when {
        installed && url.host == WebPolicy.HOST -> StubConnection(url) { SignInService.answer(url, it) }
        installed && DownloadServers.serves(url.host) -> StubConnection(url) { DownloadServers.answer(url) }
        else -> StubConnection(url) { throw UnknownHostException(url.host) }
    }

    /** Asks StubNetwork as loaded by the calling thread's context class loader (its Robolectric sandbox), so each sandbox serves its own stand-ins. */
    private class Routed(private val fallback: URL) : URLStreamHandler() {
        override fun openConnection(url: URL): URLConnection =
            runCatching {
                Class.forName(StubNetwork::class.java.name, true, Thread.currentThread().contextClassLoader)
                    .getMethod("route", URL::class.java).invoke(null, url) as URLConnection?
            }.getOrNull() ?: URL(fallback, url.toExternalForm()).openConnection()
    }
}
