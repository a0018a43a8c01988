/*
 * Parses the frontend build identity from JSON.
 */
package com.norbenor.os

import org.json.JSONObject

internal data class EditorBuild(
    val commit: String,
    val hash: String,
    val dirty: Boolean?
) {
    companion object {
        // Keeps the value only if it is lowercase hex of exactly the given length.
        private fun hex(value: JSONObject, key: String, size: Int) =
            value.optString(key).takeIf { it.matches(Regex("[a-f0-9]{$size}")) } ?: "unknown"

        fun parse(json: JSONObject) = EditorBuild(
            commit = hex(json, "feCommit", 40),
            hash = hex(json, "contentSha256", 64),
            dirty = json.opt("feDirty") as? Boolean
        )
    }
}
