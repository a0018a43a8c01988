/*
 * Serves the editor's files under /app/ of the business host: from the folder of the front-end
 * update in use, else from the bundled assets. The shell's own app/native-a1/ scripts come only
 * from the APK's assets. A bad, blocked or missing /app/ path is answered with an error; requests
 * outside /app/ are left to the WebView.
 */
package com.norbenor.os

import android.content.Context
import android.net.Uri
import android.webkit.WebResourceResponse
import java.io.File
import java.io.InputStream

class BundleLoader(private val context: Context) {
    fun intercept(uri: Uri): WebResourceResponse? {
        if (!WebPolicy.business(uri.toString()) || !uri.encodedPath.orEmpty().startsWith("/app/")) return null
        val asset = WebPolicy.assetPath(uri.encodedPath.orEmpty())?.takeUnless(WebPolicy::shellBlocked)
            ?: return refused(403, "Forbidden")
        val update = FEUpdates.updater?.updateDir()?.takeUnless { asset.startsWith("app/native-a1/") }
        val data: InputStream = runCatching {
            if (update != null) File(update, asset.removePrefix("app/")).inputStream()
            else context.assets.open(asset)
        }.getOrNull() ?: return refused(404, "Not Found")
        return WebResourceResponse(WebPolicy.mime(asset), "UTF-8", 200, "OK", emptyMap(), data)
    }

    private fun refused(code: Int, reason: String) =
        WebResourceResponse("text/plain", "UTF-8", code, reason, emptyMap(), ByteArray(0).inputStream())
}
