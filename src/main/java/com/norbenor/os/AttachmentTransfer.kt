/*
 * Writes a file of declared size from sequential chunks and checks that the byte count matches
 * exactly before accepting it. begin opens the stream, append writes chunks numbered from 1,
 * finish closes and verifies, and abort removes everything. A violated check throws to the caller.
 */
package com.norbenor.os

import java.io.File
import java.io.FileOutputStream

class AttachmentTransfer(private val file: File) {
    companion object {
        const val MAX_BYTES = 100L * 1024L * 1024L

        /**
         * Keeps only the last path segment, drops control characters and caps it at 160
         * characters, falling back for blank, "." or "..".
         */
        fun name(raw: String) =
            raw.substringAfterLast('/').substringAfterLast('\\')
                .filterNot { it.code < 32 || it.code == 127 }.trim().take(160)
                .takeUnless { it.isBlank() || it == "." || it == ".." } ?: "附件"
    }

    private var stream: FileOutputStream? = null
    private var expected = 0L
    private var received = 0L
    private var sequence = 1

    fun begin(size: Long) {
        require(size in 0..MAX_BYTES)
        // Discards any earlier stream and file before starting over.
        abort()
        expected = size
        received = 0L
        sequence = 1
        stream = FileOutputStream(file)
    }

    fun append(seq: Int, bytes: ByteArray) {
        val output = stream
        // The sequence must be exactly the next number, so with sequence at 3 a chunk numbered 4
        // throws.
        check(output != null && seq == sequence && bytes.isNotEmpty() && bytes.size <= 65_536)
        check(received + bytes.size <= expected)
        output.write(bytes)
        received += bytes.size
        sequence += 1
    }

    fun finish(seq: Int) {
        val output = stream
        check(output != null && seq == sequence && received == expected)
        output.close()
        stream = null
        // Verifies on disk that the written length equals the declared size.
        check(file.length() == expected)
    }

    fun abort() {
        runCatching { stream?.close() }
        stream = null
        file.delete()
    }
}
