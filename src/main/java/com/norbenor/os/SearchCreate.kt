/*
 * Builds a create-action entry from a JSON object and returns null when a required field is
 * absent, so callers can skip bad entries.
 */
package com.norbenor.os

import org.json.JSONObject

/** A search "create" action: a note title, the class id to create it in, and the label shown for the entry.
 *  [of] rejects the action when title or class id is blank; a blank label falls back to 「新建「title」」. */
data class SearchCreate(val title: String, val classId: String, val label: String) {
    companion object {
        fun of(value: JSONObject?): SearchCreate? {
            // A null object and a missing key both yield an empty string, which the blank check
            // below rejects.
            val title = value?.optString("title") ?: ""
            val classId = value?.optString("classId") ?: ""
            if (title.isBlank() || classId.isBlank()) return null
            val label = value?.optString("label") ?: ""
            return SearchCreate(title, classId, label.ifBlank { "新建「$title」" })
        }
    }
}
