/*
 * Shuts off service workers for a WebView's profile in two layers: settings that forbid their
 * network loads, and a client that answers each of their requests with a fixed refusal.
 */
package com.norbenor.os

import android.webkit.ServiceWorkerClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewCompat

/** Disables service workers for a [WebView]'s profile: worker network loads are blocked and every
 *  service-worker request is answered with a 403 response. */
object ServiceWorkers {
    fun block(view: WebView) {
        // The controller belongs to the view's profile, so these settings reach every WebView
        // sharing that profile.
        val controller = WebViewCompat.getProfile(view).serviceWorkerController
        controller.serviceWorkerWebSettings.blockNetworkLoads = true
        controller.setServiceWorkerClient(object : ServiceWorkerClient() {
            override fun shouldInterceptRequest(request: WebResourceRequest): WebResourceResponse = refused()
        })
    }

    /**
     * A new response is built per call because its body stream can be read only once, and no-store
     * keeps the refusal out of caches.
     */
    fun refused() = WebResourceResponse(
        "text/plain", "UTF-8", 403, "Forbidden", mapOf("Cache-Control" to "no-store"),
        "Service workers are disabled in the app".byteInputStream(),
    )
}
