/*
 * Checks a batch of Set-Cookie headers and accepts the session cookie only when exactly one is
 * present and it carries the expected attributes. It then derives a response form and a request
 * form. Any doubt returns null, never a partial result.
 */
package com.norbenor.os

import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

/** The single `los_session` cookie accepted from a set of Set-Cookie headers.
 *  [header] is the trimmed cookie without its Domain attribute; [requestHeader] is the
 *  `name=value` pair for a Cookie request header. */
class SessionCookie private constructor(val header: String, val requestHeader: String) {
    companion object {
        fun parseAll(headers: List<String>, now: Instant = Instant.now()): SessionCookie? {
            // Matches on the name before the first '=' of the first segment, so 'los_session=abc;
            // Path=/' counts.
            val matches = headers.filter { it.substringBefore(';').substringBefore('=') == "los_session" }
            // Zero matches and several matches are both rejected, so a duplicate header cannot
            // choose the value.
            val header = matches.singleOrNull() ?: return null
            // Any control character, including CR, LF and DEL, rejects the whole header.
            if (header.any { it < ' ' || it == '\u007F' }) return null
            val parts = header.split(';').map { it.trim() }
            val value = parts.first().substringAfter('=', "")
            if (value.isEmpty() || value.any { it.isWhitespace() || it == ',' }) return null
            val attrs = parts.drop(1).map {
                it.substringBefore('=').lowercase(Locale.ROOT) to it.substringAfter('=', "")
            }
            // Attribute names are compared in lower case, so a repeat such as Path and path
            // rejects the cookie instead of picking one.
            if (attrs.map(Pair<String, String>::first).distinct().size != attrs.size) return null
            val attributeMap = attrs.toMap()
            if (attributeMap["domain"] != null && attributeMap["domain"] != WebPolicy.HOST) return null
            // Requires Path=/, Secure, HttpOnly and SameSite=Lax. Flag attributes map to an empty
            // value, so only their presence is checked.
            if (attributeMap["path"] != "/" || !attributeMap.containsKey("secure") || !attributeMap.containsKey("httponly") || attributeMap["samesite"]?.lowercase(Locale.ROOT) != "lax") return null
            if (attributeMap.containsKey("max-age") || attributeMap.containsKey("partitioned")) return null
            // An Expires attribute, when present, must parse and lie in the future.
            attributeMap["expires"]?.let {
                val expires = runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull() ?: return null
                if (!expires.isAfter(now)) return null
            }
            // Removes Domain in any letter case and keeps the other trimmed segments in their
            // original order.
            val response = parts.filterNot { it.substringBefore('=').equals("domain", ignoreCase = true) }
                .joinToString("; ")
            return SessionCookie(response, "los_session=$value")
        }
    }
}
