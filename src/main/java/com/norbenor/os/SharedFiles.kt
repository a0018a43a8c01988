/*
 * Copies an input stream into a fresh folder under the cache's shared-exports directory and
 * returns the new file. Each copy first deletes leftovers older than one day, and clear removes
 * everything.
 */
package com.norbenor.os

import java.io.File
import java.io.InputStream
import java.util.UUID

class SharedFiles(cache: File) {
    private val root = File(cache, "shared-exports")

    fun create(name: String, input: InputStream): File {
        cleanup()
        // A random directory per export means two exports with the same name never overwrite each
        // other; check throws if the directory cannot be made.
        val directory = File(root, UUID.randomUUID().toString())
        check(directory.mkdirs())
        val file = File(directory, AttachmentTransfer.name(name))
        try {
            var total = 0L
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    // Exports are capped at 100 MiB
                    check(total <= 100L * 1024 * 1024)
                    output.write(buffer, 0, read)
                }
            }
            return file
        } catch (error: Exception) {
            // Any failure, including passing the size cap, removes the whole directory before
            // rethrowing, so no partial export is left behind.
            directory.deleteRecursively()
            throw error
        }
    }

    fun cleanup(now: Long = System.currentTimeMillis()) {
        // The limit is 24×60×60×1000 = 86,400,000 ms. If root does not exist, listFiles returns
        // null and nothing happens.
        root.listFiles()?.filter { now - it.lastModified() > 24 * 60 * 60 * 1000 }?.forEach { it.deleteRecursively() }
    }

    fun clear() {
        root.deleteRecursively()
    }
}
