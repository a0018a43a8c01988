/*
 * Sorts a string into a web, email, phone or app link, or returns null when it fits none of them.
 * kind first rejects long input or input with control characters, then parses the rest as a
 * java.net.URI. It chooses a kind from the lowercased scheme and hands any other scheme to
 * appLink. login relies on WebPolicy on its own.
 */
package com.norbenor.os

import java.net.URI
import java.util.Locale

/**
 * Classifies links that would leave Norbenor: web, email, phone or another app.
 */
object ExternalLinks {
    enum class Kind { WEB, EMAIL, PHONE, APP }

    fun kind(value: String): Kind? {
        if (value.length > 8_192 || value.any { it < ' ' || it == '\\' }) return null
        val uri = runCatching { URI(value) }.getOrNull() ?: return null
        return when (uri.scheme?.lowercase(Locale.ROOT)) {
            "http", "https" -> if (uri.host.isNullOrBlank() || uri.rawUserInfo != null) null else Kind.WEB
            "mailto" -> if (uri.rawSchemeSpecificPart.isNullOrBlank() ||
                Regex("%0[ad]", RegexOption.IGNORE_CASE).containsMatchIn(value)) null else Kind.EMAIL
            "tel" -> if (Regex("[+0-9(). -]{1,50}").matches(uri.rawSchemeSpecificPart)) Kind.PHONE else null
            else -> appLink(value, uri)
        }
    }

    /** URI schemes that are never handed to another app. */
    private val deniedAppSchemes = setOf(
        "javascript", "vbscript", "data", "file", "filesystem", "blob", "about", "chrome",
        "chrome-extension", "chrome-search", "edge", "resource", "view-source", "shell",
        "applescript", "hcp", "ms-help", "ms-settings", "res", "mk", "disk", "disks", "afp",
        "intent", "content", "android-app", "android.resource", "smb", "cifs", "nfs", "ftp",
        "ftps", "sftp", "ssh", "telnet", "ldap", "ldaps", "jar",
    )

    private fun appLink(value: String, uri: URI): Kind? {
        val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return null
        // A scheme in the denied set, or one starting with local+, is never classed as APP.
        if (!Regex("[a-z][a-z0-9+.-]*").matches(scheme) || scheme in deniedAppSchemes ||
            scheme.startsWith("local+")) return null
        // No whitespace or markup characters, and something must follow the
        // scheme (ignoring a leading "//").
        if (value.any { it.isWhitespace() || it == '<' || it == '>' || it == '"' || it == '\u007f' }) return null
        val rest = uri.rawSchemeSpecificPart ?: return null
        if (rest.removePrefix("//").isEmpty()) return null
        return Kind.APP
    }

    /**
     * True for a business URL whose raw path is exactly the login action.
     */
    fun login(value: String): Boolean {
        // Returns false when WebPolicy rejects the value as a business URL or gives no URI. Only
        // the raw path is compared, so a query string does not change the result.
        val uri = value.takeIf { WebPolicy.business(it) }?.let { WebPolicy.uri(it) } ?: return false
        return uri.rawPath == "/api/auth/login"
    }
}
