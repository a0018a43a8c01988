package com.norbenor.os

import android.os.Build

/** User-agent tokens for the Android shell. */
object UserAgent {
    /** Builds the public product token for a version and android build. */
    fun token(version: String, code: Int): String =
        "cando-os-android/$version+$code"

    /** Appends the Android release to a product token. */
    fun native(token: String = this.token, release: String? = Build.VERSION.RELEASE): String =
        "$token (Android ${release ?: "?"})"

    val token: String
        get() = token(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE)

    /** Appends the app token to a WebView user agent exactly once. */
    fun web(base: String?, token: String = this.token): String {
        val parts = base.orEmpty().split(' ').filter { it.isNotEmpty() }
        val out = if (token in parts) parts else parts + token
        return out.joinToString(" ")
    }
}
