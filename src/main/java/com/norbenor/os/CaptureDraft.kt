/*
 * Stores one owner's draft text in a small JSON file, behind synchronized read and write. Both
 * throw IllegalStateException when the stored draft belongs to a different owner. A write fsyncs a
 * temporary file and renames it over the target, so readers never see half a record.
 */
package com.norbenor.os

import java.io.File
import java.io.FileOutputStream
import org.json.JSONObject

class CaptureDraft(private val file: File) {
    @Synchronized
    fun read(owner: String): String {
        require(owner.isNotBlank())
        val root = record() ?: return ""
        check(root.getString("owner") == owner)
        return root.getString("text").also { check(it.length <= 20_000) }
    }

    @Synchronized
    fun write(owner: String, text: String) {
        require(owner.isNotBlank() && text.length <= 20_000)
        val current = record()
        check(current == null || current.getString("owner") == owner)
        // Empty text deletes the record, and read then returns "".
        if (text.isEmpty()) { if (file.exists()) check(file.delete()); return }
        val temp = File("${file.path}.new")
        try {
            FileOutputStream(temp).use {
                it.write(JSONObject().put("owner", owner).put("text", text).toString().toByteArray())
                it.fd.sync()
            }
            check(temp.renameTo(file))
        } finally { temp.delete() }
    }
    private fun record() = if (!file.exists()) null else {
        // The size is checked before parsing, so an oversized file fails instead of being read.
        check(file.length() <= 200_000)
        JSONObject(file.readText())
    }
}
