/*
 * Robolectric unit tests that feed hand-built inputs straight into the editor's rule objects and
 * check what comes back, without starting the app. The objects covered are EditorFormat and
 * EditorBlockMenu parsing, FileSelection, AttachmentTransfer and ExternalLinks. The tests share no
 * state. Only attachmentTransfer depends on call order, because one transfer object runs begin,
 * append, finish or abort over a single temp file.
 */
package com.norbenor.os

import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The editor rules: editor messages, picked files, attachment chunks, external link kinds. */
@RunWith(RobolectricTestRunner::class)
class EditorRulesTest {
    /** Format state and block menu messages, partial or malformed. */
    @Test fun editorMessages() {
        // A null message must equal the default-constructed state rather than fail.
        assertEquals(EditorFormat(), EditorFormat.parse(null))
        // Forty active marks go in and 30 are expected back. The colour list mixes a valid item, a
        // bare string "x" that must be skipped, and a disabled group whose child holds the blue
        // action.
        val format = EditorFormat.parse(JSONObject().put("open", true).put("active", JSONArray((1..40).map { "m$it" }))
            .put("colorItems", JSONArray().put(JSONObject().put("title", "红色").put("action", "color:red")).put("x")
                .put(JSONObject().put("title", "组").put("disabled", true)
                    .put("children", JSONArray().put(JSONObject().put("title", "蓝色").put("action", "color:blue"))))))
        assertTrue(format.open)
        assertEquals(30, format.active.size)
        // With no link key in the message, link stays empty and canKind stays false.
        assertEquals("" to false, format.link to format.canKind)
        // The string entry is dropped, but the disabled group is still listed by its title.
        assertEquals(listOf("红色", "组"), format.colors.map { it.title })
        assertTrue(format.colors.any { it.permits("color:red") })
        // Red is permitted through its top-level item, while blue is refused because it sits under
        // the disabled group.
        assertFalse(format.colors.any { it.permits("color:blue") })
        // Random UUIDs come in lowercase canonical form, and the uppercased id below is refused.
        val id = UUID.randomUUID().toString()
        val note = UUID.randomUUID().toString()
        fun menu(id: String, note: String, pane: String) =
            EditorBlockMenu.parse(JSONObject().put("id", id).put("objectId", note).put("pane", pane))
        // A pane of 256 characters is accepted, while 257 is refused below.
        val menu = menu(id, note, "x".repeat(256))!!
        // copyRef wraps the block id in double parentheses, and a non-copy action such as delete
        // gives null.
        assertEquals("(($id))", menu.copy("copyRef"))
        assertNull(menu.copy("delete"))
        assertNull(menu(id.uppercase(), note, "main"))
        // A non-UUID objectId, or a blank pane, rejects the whole menu.
        assertNull(menu(id, "today", "main"))
        assertNull(menu(id, note, " "))
        assertNull(menu(id, note, "x".repeat(257)))
    }

    /** The picker's result: cancelled, clips deduplicated, single entry as fallback. */
    @Test fun fileSelection() {
        // A cancelled pick yields null, whatever entries were passed.
        assertNull(FileSelection.selected(false, "a", listOf("b")))
        // Nulls and blanks are dropped and duplicates collapse in first-seen order, while the
        // single entry "s" is ignored because usable clips exist.
        assertEquals(listOf("a", "b"), FileSelection.selected(true, "s", listOf(null, " ", "a", "a", "b")))
        // With no usable clip, the single entry is the fallback. A blank single entry gives an
        // empty list, not null.
        assertEquals(listOf("s"), FileSelection.selected(true, "s", listOf(null)))
        assertEquals(emptyList<String>(), FileSelection.selected(true, " ", emptyList()))
    }

    /** Attachment chunks in order, within the declared size, aborted cleanly; safe file names. */
    @Test fun attachmentTransfer() {
        // One temp file backs every step, and abort is expected to delete it.
        val file = File.createTempFile("attachment", ".tmp")
        val transfer = AttachmentTransfer(file)
        // A negative declared size, or one above MAX_BYTES, is an argument error.
        assertThrows(IllegalArgumentException::class.java) { transfer.begin(-1) }
        assertThrows(IllegalArgumentException::class.java) { transfer.begin(AttachmentTransfer.MAX_BYTES + 1) }
        transfer.begin(5)
        // Chunks are numbered from 1 and must come in order, so starting at 2 is a state error.
        assertThrows(IllegalStateException::class.java) { transfer.append(2, ByteArray(2)) }
        transfer.append(1, byteArrayOf(1, 2, 3))
        // After chunk 1, an empty chunk 2 and one that would reach 6 of the declared 5 bytes are
        // both refused. Neither advances the count, since chunk 2 is accepted afterwards.
        assertThrows(IllegalStateException::class.java) { transfer.append(2, ByteArray(0)) }
        assertThrows(IllegalStateException::class.java) { transfer.append(2, ByteArray(3)) }
        // finish(2) fails with 3 of 5 bytes and again once all 5 bytes are in; finish(3) succeeds.
        // The argument is therefore one past the last chunk number.
        assertThrows(IllegalStateException::class.java) { transfer.finish(2) }
        transfer.append(2, byteArrayOf(4, 5))
        assertThrows(IllegalStateException::class.java) { transfer.finish(2) }
        transfer.finish(3)
        assertEquals(listOf<Byte>(1, 2, 3, 4, 5), file.readBytes().toList())
        // The same object begins again after finishing. A declared 70,000 bytes still rejects a
        // 65,537-byte chunk, while 65,536 passes.
        transfer.begin(70_000)
        assertThrows(IllegalStateException::class.java) { transfer.append(1, ByteArray(65_537)) }
        transfer.append(1, ByteArray(65_536))
        // abort deletes the partial file and ends the transfer, so a later append is a state
        // error.
        transfer.abort()
        assertFalse(file.exists())
        assertThrows(IllegalStateException::class.java) { transfer.append(2, ByteArray(1)) }
        // name keeps the last segment, treating backslash as a separator too, and strips control
        // characters. A result of ".." or only blanks falls back to the default name, and long
        // names are cut to 160 characters.
        assertEquals("报告.pdf", AttachmentTransfer.name("../docs/报告.pdf"))
        assertEquals("bc.txt", AttachmentTransfer.name("a\\b\u0001c.txt"))
        assertEquals(listOf("附件", "附件"), listOf(AttachmentTransfer.name("x/.."), AttachmentTransfer.name(" \u0007 ")))
        assertEquals(160, AttachmentTransfer.name("x".repeat(200)).length)
    }

    /** Which links may leave the app, and as what. */
    @Test fun externalLinkKinds() {
        // Every URL maps to its expected kind, or to null when refused, and comparing whole maps
        // reports every mismatch at once. Web links fail with user info, an empty host, a control
        // character, a backslash before the host ends, or a very long length. mailto fails with an
        // encoded newline in a header. tel takes digits, +, parentheses and dashes. One custom
        // scheme maps to APP, while javascript, intent, content and local+x are refused.
        val kinds = mapOf(
            "HTTPS://Example.com/a?b=1" to ExternalLinks.Kind.WEB,
            "https://user@example.com/" to null,
            "https:///path" to null,
            "https://example.com/\u0007" to null,
            "https://example.com\\@evil.example/" to null,
            "https://example.com/" + "a".repeat(8_200) to null,
            "mailto:a@example.com?subject=hi" to ExternalLinks.Kind.EMAIL,
            "mailto:a@example.com?body=x%0Abcc:b@example.com" to null,
            "tel:+86(10)1234-5678" to ExternalLinks.Kind.PHONE,
            "tel:123abc" to null,
            "weixin://dl/chat" to ExternalLinks.Kind.APP,
            "javascript:alert(1)" to null,
            "intent://scan#Intent;end" to null,
            "content://media/1" to null,
            "local+x:y" to null,
        )
        assertEquals(kinds, kinds.mapValues { ExternalLinks.kind(it.key) })
    }
}
