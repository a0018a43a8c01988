/*
 * Turns a JSON array of menu nodes into an immutable tree of EditorMenuItem values and checks
 * whether an action can be reached through enabled entries. Parsing limits both depth and width. A
 * disabled flag passes down to every descendant, so permits never finds an action under a disabled
 * parent.
 */
package com.norbenor.os

import org.json.JSONArray
import org.json.JSONObject

/**
 * One native menu entry. A disabled entry also disables everything below it.
 */
data class EditorMenuItem(
    val title: String,
    val action: String?,
    val disabled: Boolean,
    val destructive: Boolean,
    val checked: Boolean,
    val children: List<EditorMenuItem>,
    val symbol: String = "",
    val tint: String = "",
    val inline: Boolean = false,
) {
    companion object {
        fun parse(items: JSONArray?, depth: Int = 0, disabled: Boolean = false): List<EditorMenuItem> {
            // Depth starts at 0, so at most six levels are read. Anything deeper becomes an empty
            // child list.
            if (items == null || depth > 5) return emptyList()
            // Only the first 100 entries of each array are read, and entries that are not objects
            // are dropped, so the result can be shorter than the input.
            return (0 until minOf(items.length(), 100)).mapNotNull { index ->
                val node = items.optJSONObject(index) ?: return@mapNotNull null
                // An action that is not a string, or is longer than 128 characters, becomes null,
                // so permits can never match that entry by action.
                EditorMenuItem(
                    title = node.optString("title"),
                    action = (node.opt("action") as? String)?.takeIf { it.length <= 128 },
                    disabled = disabled || node.optBoolean("disabled"),
                    destructive = node.optBoolean("destructive"),
                    checked = node.optBoolean("checked"),
                    children = parse(node.optJSONArray("children"), depth + 1, disabled || node.optBoolean("disabled")),
                    symbol = node.optString("symbol"),
                    tint = node.optString("tint"),
                    inline = node.optBoolean("inline"),
                )
            }
        }
    }

    /** True when this enabled entry, or an enabled entry below it, carries exactly this action. */
    fun permits(value: String): Boolean =
        !disabled && (action == value || children.any { it.permits(value) })
}
