/*
 * Captures the editor's current formatting state from JSON, with every field falling back to empty
 * or false.
 */
package com.norbenor.os

import org.json.JSONArray
import org.json.JSONObject

internal data class EditorFormat(
    val open: Boolean = false,
    val active: Set<String> = emptySet(),
    val link: String = "",
    val canKind: Boolean = false,
    val colors: List<EditorMenuItem> = emptyList(),
    val kinds: List<EditorMenuItem> = emptyList()
) {
    companion object {
        fun parse(value: JSONObject?): EditorFormat {
            // A missing object gives the all-default state rather than null.
            if (value == null) return EditorFormat()
            val active = value.optJSONArray("active") ?: JSONArray()
            return EditorFormat(
                open = value.optBoolean("open"),
                active = (0 until active.length().coerceAtLeast(0).coerceAtMost(30))
                    .map { active.optString(it) }
                    .toSet(),
                link = value.optString("link", ""),
                canKind = value.optBoolean("canKind"),
                colors = EditorMenuItem.parse(value.optJSONArray("colorItems")),
                kinds = EditorMenuItem.parse(value.optJSONArray("kindItems"))
            )
        }
    }
}
