/*
 * Robolectric unit tests for the rule objects behind the page menu and the create sheet:
 * PageCommands, MarkdownDocument, CaptureDraft and SharedFiles. File work stays inside a JUnit
 * TemporaryFolder that is removed after each test. captureDraft builds a new CaptureDraft for
 * every call on the same file, so what it checks is the state kept on disk.
 */
package com.norbenor.os

import java.io.File
import java.io.IOException
import java.io.InputStream
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Rules the page menu and the create sheet rest on: menu commands, Markdown replies, the capture draft, shared files. */
@RunWith(RobolectricTestRunner::class)
class PageRulesTest {
    @get:Rule val folder = TemporaryFolder()
    /**
     * A well-formed lowercase UUID, used for the link checks.
     */
    private val id = "0f8fad5b-d9cb-469f-a165-70867728950e"

    /** The commands, trash, link and copy checks the menu offers from pageInfo. */
    @Test fun pageCommands() {
        fun names(info: String) = PageCommands.editing(JSONObject(info)).map { it.name to it.label }
        // Empty info still lists icon, cover and history, with add labels. hasIcon and hasCover
        // switch these to change and remove.
        assertEquals(listOf("pageIcon" to "添加图标…", "pageAddCover" to "添加封面", "pageHistory" to "历史版本…"), names("{}"))
        val full = PageCommands.editing(JSONObject("""{"hasIcon":true,"hasCover":true,"canTemplate":true,"canMerge":true,"canTidy":true,"layout":"document"}"""))
        assertEquals(listOf("pageIcon", "pageRemoveCover", "pageHistory", "pageTemplate", "pageMerge", "pageTidy"), full.map { it.name })
        assertEquals("更换图标…", full.first().label)
        // With the document layout the tidy command is listed but disabled; without a layout it is
        // enabled.
        assertFalse(full.last().enabled)
        assertTrue(PageCommands.editing(JSONObject("""{"canTidy":true}""")).last().enabled)
        // A deleted page offers no commands at all.
        assertEquals(emptyList<PageCommand>(), PageCommands.editing(JSONObject("""{"deleted":true,"hasIcon":true}""")))
        // Trash needs an absent, null or empty date and no deleted flag. A second argument of true
        // refuses it even for empty info.
        assertTrue(PageCommands.canTrash(JSONObject("""{"date":null}"""), false))
        assertTrue(PageCommands.canTrash(JSONObject("""{"date":""}"""), false))
        assertFalse(PageCommands.canTrash(JSONObject("{}"), true))
        assertFalse(PageCommands.canTrash(JSONObject("""{"date":"2024-02-29"}"""), false))
        assertFalse(PageCommands.canTrash(JSONObject("""{"deleted":true}"""), false))
        assertEquals(WebPolicy.webLink(id), PageCommands.link(id))
        // A link is made only from a bare id, and a path-like value gives null.
        assertNull(PageCommands.link("../$id"))
        assertTrue(PageCommands.copyable("a".repeat(400_000)))
        // 400,000 one-byte characters are copyable, while 133,334 three-byte characters, 400,002
        // bytes in UTF-8, are not.
        assertFalse(PageCommands.copyable("字".repeat(133_334)))
    }

    /** The pageMarkdown reply read as text and a file name. */
    @Test fun markdownDocument() {
        // Only a JSONObject with a string markdown parses. A missing title, or one that is blank
        // once slashes are removed, gives the default name, and slashes and backslashes become
        // spaces.
        assertNull(MarkdownDocument.parse(null))
        assertNull(MarkdownDocument.parse("# x"))
        assertNull(MarkdownDocument.parse(JSONObject().put("title", "x")))
        assertNull(MarkdownDocument.parse(JSONObject().put("title", "x").put("markdown", 1)))
        assertEquals(MarkdownDocument("", "未命名.md"), MarkdownDocument.parse(JSONObject().put("markdown", "")))
        assertEquals(MarkdownDocument("正文", "未命名.md"), MarkdownDocument.parse(JSONObject().put("title", " / ").put("markdown", "正文")))
        assertEquals("读书 笔记 一.md", MarkdownDocument.parse(JSONObject().put("title", "读书/笔记\\一").put("markdown", "x"))!!.name)
    }

    /** The inbox draft is kept per user: another user neither reads nor overwrites it until it is emptied. */
    @Test fun captureDraft() {
        val file = File(folder.root, "draft.json")
        CaptureDraft(file).write("a", "买牛奶\n带伞")
        assertEquals("买牛奶\n带伞", CaptureDraft(file).read("a"))
        // While user a's draft is non-empty, user b can neither read nor overwrite it.
        assertThrows(IllegalStateException::class.java) { CaptureDraft(file).read("b") }
        assertThrows(IllegalStateException::class.java) { CaptureDraft(file).write("b", "x") }
        // Drafts over 20,000 characters and blank user ids are argument errors.
        assertThrows(IllegalArgumentException::class.java) { CaptureDraft(file).write("a", "x".repeat(20_001)) }
        assertThrows(IllegalArgumentException::class.java) { CaptureDraft(file).read(" ") }
        assertEquals("买牛奶\n带伞", CaptureDraft(file).read("a"))
        // Writing an empty draft deletes the file, after which any user starts empty.
        CaptureDraft(file).write("a", "")
        assertFalse(file.exists())
        assertEquals("", CaptureDraft(file).read("b"))
        CaptureDraft(file).write("b", "b 的草稿")
        assertEquals("b 的草稿", CaptureDraft(file).read("b"))
        assertFalse(File("${file.path}.new").exists())
        // An oversized file is refused as a state error when read.
        file.writeText("x".repeat(200_001))
        assertThrows(IllegalStateException::class.java) { CaptureDraft(file).read("b") }
    }

    /** Exports land in their own folder under a safe name; a failed copy leaves nothing; old exports are cleaned. */
    @Test fun sharedFiles() {
        val shared = SharedFiles(folder.root)
        // The directory part of the name is dropped, and each export gets its own folder so equal
        // names never clash.
        val first = shared.create("../笔记/周计划.md", "一".byteInputStream())
        val second = shared.create("周计划.md", "二".byteInputStream())
        assertEquals("周计划.md", first.name)
        assertNotEquals(first.parentFile, second.parentFile)
        assertEquals("一", first.readText())
        assertEquals("二", second.readText())
        // Hands out one byte and then fails, so the copy breaks partway through.
        val broken = object : InputStream() {
            var sent = false
            override fun read() = throw IOException("gone")
            override fun read(b: ByteArray, off: Int, len: Int): Int { if (sent) throw IOException("gone"); sent = true; b[off] = 1; return 1 }
        }
        assertThrows(IOException::class.java) { shared.create("x.md", broken) }
        val root = File(folder.root, "shared-exports")
        // The failed export left no folder behind, so only the two good ones remain.
        assertEquals(setOf(first.parentFile, second.parentFile), root.listFiles()!!.toSet())
        // Backdating the first folder by 25 hours makes cleanup remove it, while the fresh one
        // stays.
        first.parentFile!!.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L)
        shared.cleanup()
        assertEquals(setOf(second.parentFile), root.listFiles()!!.toSet())
        // clear removes the whole shared-exports folder.
        shared.clear()
        assertFalse(root.exists())
    }
}
