/*
 * Names the WebView features the shell needs and reports those a supplied check rejects.
 */
package com.norbenor.os

import androidx.webkit.WebViewFeature

/** WebView features the shell requires. */
object WebCapabilities {
    val required = listOf(
        WebViewFeature.MULTI_PROFILE,
        WebViewFeature.GET_COOKIE_INFO,
        WebViewFeature.WEB_MESSAGE_LISTENER,
        WebViewFeature.DOCUMENT_START_SCRIPT,
    )

    /**
     * Result keeps the order of required; empty means all passed.
     */
    fun missing(supported: (String) -> Boolean): List<String> = required.filter { !supported(it) }

}
