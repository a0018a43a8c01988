/*
 * Turns a picker result into a list of selected strings.
 */
package com.norbenor.os

/**
 * Resolves a picker result: null when cancelled, otherwise the distinct
 * non-blank clip entries, falling back to the single entry when there are none.
 */
object FileSelection {
    fun selected(ok: Boolean, single: String?, clips: List<String?>): List<String>? {
        if (!ok) return null
        val c = clips.filterNotNull().filter { it.isNotBlank() }.distinct()
        // Example: clips [null, " ", "a", "a"] give [a]; no clips with single "b" give [b]; a
        // blank single gives an empty list.
        return c.ifEmpty { listOfNotNull(single?.ifBlank { null }) }
    }

}
