/*
 * Persists a WidgetHeatState as one JSON object in a file. read turns a missing, unreadable or
 * malformed file into None. write serializes the state, compares it with the file's current text,
 * and replaces the file through a temporary sibling.
 */
package com.norbenor.os

import java.io.File

import org.json.JSONObject

/** JSON file holding the widget's heat state. */
class WidgetHeatStore(private val file: File) {
    fun read(): WidgetHeatState = runCatching {
        val root = JSONObject(file.readText())
        when {
            // A signedOut flag takes precedence over any snapshot stored beside it.
            root.optBoolean("signedOut") -> WidgetHeatState.SignedOut
            else -> WidgetHeatSnapshot.parse(root.optJSONObject("snapshot"))?.let(WidgetHeatState::Data) ?: WidgetHeatState.None
        }
    }.getOrDefault(WidgetHeatState.None)

    /** Returns true only when the stored state changed and was written. */
    fun write(state: WidgetHeatState): Boolean {
        val root = when (state) {
            WidgetHeatState.None -> JSONObject()
            WidgetHeatState.SignedOut -> JSONObject().put("signedOut", true)
            is WidgetHeatState.Data -> JSONObject().put("snapshot", JSONObject()
                .put("date", state.snapshot.date).put("start", state.snapshot.start).put("levels", state.snapshot.levels)
                .apply { state.snapshot.timeZone?.let { put("timeZone", it) } })
        }.toString()
        // Skip the disk write when nothing changed.
        val current = runCatching { file.readText() }.getOrNull()
        if (current == root) return false
        return runCatching {
            file.parentFile?.mkdirs()
            val temp = File(file.path + ".tmp").apply { writeText(root) }
            // When renaming over the existing file fails, the old file is deleted and the rename
            // is tried once more.
            if (!temp.renameTo(file)) {
                file.delete()
                temp.renameTo(file)
            }
            true
        }.getOrDefault(false)
    }
}
