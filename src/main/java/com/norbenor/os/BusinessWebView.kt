/*
 * WebView that loads the start page once it has a nonzero size, then relays later resizes to the
 * page.
 */
package com.norbenor.os

import android.webkit.WebView

class BusinessWebView(
    private val activity: MainActivity,
) : WebView(activity) {
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || h <= 0) return
        post {
            // Posted work may run after the activity has swapped in another view.
            if (activity.business !== this) return@post
            if (url == null) {
                loadUrl(WebPolicy.startUrl(activity.navigation.getString("last-note", null)))
            } else {
                evaluateJavascript("window.dispatchEvent(new Event('resize'))", null)
            }
        }
    }
}
