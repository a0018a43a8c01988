package com.norbenor.os

import java.net.URI

/** URL policy for the Android WebView shell. */
object WebPolicy {
    const val BUSINESS_PROFILE = "cando-business-v1"
    const val LOGIN_PREFIX = "cando-login-"
    const val HOST = "os.notes.example"
    const val ORIGIN = "https://$HOST"
    const val APP = "$ORIGIN/app/"
    const val LOGIN = "$ORIGIN/api/auth/login?redirect=/app/"
    const val ME = "$ORIGIN/api/auth/me"

    enum class LoginNavigation { ALLOW, FINISH, BLOCK }

    fun uri(value: String) = runCatching { URI(value) }.getOrNull()
    fun secure(uri: URI) = uri.scheme == "https" && uri.userInfo == null && (uri.port == -1 || uri.port == 443)

    /** A navigation that stays on the secure business host. Every non-HTTPS scheme fails here. */
    fun business(value: String) = uri(value)?.let { secure(it) && it.host == HOST } == true

    /** True only for the app document. */
    fun app(value: String) =
        business(value) && uri(value)?.rawPath in listOf("/app/", "/app/index.html")

    /** Navigation during sign-in: the auth host and the login and callback endpoints are allowed,
     * the app path finishes sign-in, and everything else is blocked. */
    fun login(value: String): LoginNavigation {
        val target = uri(value) ?: return LoginNavigation.BLOCK
        if (!secure(target)) return LoginNavigation.BLOCK
        return when (target.host) {
            "auth.notes.example" -> LoginNavigation.ALLOW
            HOST -> when {
                target.rawPath == "/app/" || target.rawPath == "/app" -> LoginNavigation.FINISH
                target.rawPath in listOf("/api/auth/login", "/api/auth/callback") -> LoginNavigation.ALLOW
                else -> LoginNavigation.BLOCK
            }
            else -> LoginNavigation.BLOCK
        }
    }

    /** The asset path for a request path under `/app/`, or `null` for a path outside `/app/` or a
     * malformed one. */
    fun assetPath(rawPath: String): String? {
        if (!rawPath.startsWith("/app/")) return null
        val relative = rawPath.removePrefix("/app/").ifEmpty { "index.html" }
        if (relative.any { it == '%' || it == '\\' || it.code < 0x20 }) return null
        if (relative.split('/').any { it.isEmpty() || it == "." || it == ".." }) return null
        return "app/$relative"
    }

    /** True for the one asset the shell never serves. */
    fun shellBlocked(asset: String): Boolean = asset == "app/sw.js"

    /**
     * Last-opened-note route. An id that does not match the pattern gives `null`, so the start
     * URL falls back to the plain app root.
     */
    private const val UUID_PATTERN = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"

    fun noteRoute(id: String?): String? = id?.takeIf { Regex(UUID_PATTERN).matches(it) }?.let { "/o/" + it }

    /** Startup URL: a validated last note preselects it; anything else is the plain root. */
    fun startUrl(lastNote: String?): String =
        noteRoute(lastNote)?.let { "$APP#$it" } ?: APP

    /** A note's shareable web link, with an optional block. */
    fun webLink(id: String, block: String? = null): String =
        "$ORIGIN/o/$id${block?.let { "/" + it }.orEmpty()}"

    /** The app-scheme counterpart of [webLink]. */
    fun appLink(id: String, block: String? = null): String =
        "cando-os://o/$id${block?.let { "/" + it }.orEmpty()}"

    /**
     * A shared note link, either the web link or the app scheme link. Returns the lowercased note
     * id and optional block. A uri with credentials, a port, a query or a fragment is not followed.
     */
    private val NOTE_PATH = Regex("/o/($UUID_PATTERN)(?:/($UUID_PATTERN))?", RegexOption.IGNORE_CASE)
    fun noteLink(value: String?): Pair<String, String?>? {
        if (value == null || value.length > 512) return null
        val uri = uri(value) ?: return null
        val path = when {
            uri.userInfo != null || uri.port != -1 || uri.rawQuery != null ||
                uri.rawFragment != null -> return null
            uri.scheme.equals("cando-os", ignoreCase = true) &&
                uri.host.equals("o", ignoreCase = true) -> "/o" + uri.rawPath.orEmpty()
            uri.scheme == "https" && uri.host == HOST -> uri.rawPath.orEmpty()
            else -> return null
        }
        val match = NOTE_PATH.matchEntire(path) ?: return null
        return match.groupValues[1].lowercase() to match.groupValues[2].ifEmpty { null }?.lowercase()
    }

    /**
     * Only one exact native shape means "show today", and it carries no note id anywhere.
     */
    fun isTodayLink(value: String?): Boolean {
        if (value == null || value.length > 64) return false
        val uri = uri(value) ?: return false
        return uri.scheme.equals("cando-os", ignoreCase = true) &&
            uri.host.equals("today", ignoreCase = true) &&
            uri.userInfo == null &&
            uri.port == -1 &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            uri.rawPath.orEmpty() in listOf("", "/")
    }

    /** A content URI from a provider other than this app's own authorities. */
    fun selectedContent(value: String, applicationId: String): Boolean {
        val parsed = uri(value) ?: return false
        val authority = parsed.authority ?: return false
        return parsed.scheme == "content" && parsed.userInfo == null && parsed.port == -1 &&
            authority != applicationId && !authority.startsWith("$applicationId.")
    }

    /** MIME type of an app asset, by file extension. */
    fun mime(path: String): String = when (path.substringAfterLast('.')) {
        "html" -> "text/html"
        "js", "mjs" -> "text/javascript"
        "css" -> "text/css"
        "json", "map" -> "application/json"
        "svg" -> "image/svg+xml"
        "woff2" -> "font/woff2"
        "woff" -> "font/woff"
        "png" -> "image/png"
        "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"
        "wasm" -> "application/wasm"
        else -> "application/octet-stream"
    }
}
