/*
 * Describes an editor block's context menu parsed from JSON and maps copy actions to the text they
 * produce.
 */
package com.norbenor.os

import org.json.JSONObject

internal data class EditorBlockMenu(
    val id: String,
    val pane: String,
    val objectId: String,
    val items: List<EditorMenuItem>
) {
    /**
     * For example, id abc with copyRef gives ((abc)); unknown actions give null.
     */
    fun copy(action: String) = when (action) {
        "copyLink" -> WebPolicy.webLink(objectId, id)
        "copyRef" -> "(($id))"
        else -> null
    }

    companion object {
        fun parse(value: JSONObject): EditorBlockMenu? {
            val id = value.optString("id")
            val objectId = value.optString("objectId")
            val pane = value.optString("pane")
            // Both ids must pass WebPolicy.noteRoute, and pane must be 1 to 256 characters.
            if (WebPolicy.noteRoute(id) == null ||
                WebPolicy.noteRoute(objectId) == null ||
                pane.isBlank() ||
                pane.length > 256
            ) return null
            return EditorBlockMenu(id, pane, objectId, EditorMenuItem.parse(value.optJSONArray("items")))
        }
    }
}
