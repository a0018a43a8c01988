/*
 * Robolectric UI tests that launch the whole app through AppRun and drive the editor screen.
 * Native controls are driven with the Compose test rule. Page events such as editing, selection, a
 * block menu, a download or a link tap are raised through EditorPage on the web view. Checks read
 * back what the page records (actions, marks, link, current note and revealed block), the
 * clipboard, note data, and intents the activity started. Robolectric shadows answer the picker,
 * document and content requests. open gives each test a fresh AppRun, and close shuts its scenario
 * afterwards.
 */
package com.norbenor.os

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.webkit.WebChromeClient
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import com.norbenor.os.stubs.EditorNotes
import com.norbenor.os.stubs.EditorPage
import com.norbenor.os.stubs.ShadowEditorWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Editor controls, file picker, attachment download, external links, links into the app. */
@RunWith(RobolectricTestRunner::class)
class EditorTest {
    /**
     * An empty rule, because AppRun launches the activity; the rule only finds and acts on nodes
     * already on screen.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var run: AppRun

    @Before fun open() { run = AppRun(compose) }

    /**
     * runCatching keeps an error while closing from replacing the test's own result.
     */
    @After fun close() { runCatching { run.scenario.close() } }

    /**
     * Waits until a node with this content description exists, then scrolls it into view so the
     * click reaches items outside the visible part of a scrolling bar.
     */
    private fun AppRun.tap(label: String) {
        until { compose.onAllNodesWithContentDescription(label).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(label).performScrollTo().performClick()
    }

    /**
     * The text must be a whole line of the screen text, not a substring of a longer line, before
     * its node is clicked.
     */
    private fun AppRun.click(text: String) {
        until { text in text().lines() }
        compose.onNodeWithText(text).performClick()
    }

    /**
     * Returns the text of the first clipboard item, or null when there is no clip or no text.
     */
    private fun AppRun.clip() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /** Keyboard bar, format bar with colour / kind sheets and link editor, block menu copies and actions. */
    @Test fun editorControls() {
        AppRun.notebook()
        run.start()
        // Today's daily note must exist once the app is running; its first block is the target of
        // the block menu below.
        val note = EditorNotes.daily(EditorNotes.today())!!
        val block = note.blocks.first()
        // Editing mode brings up the keyboard bar, and select then marks text so format actions
        // have something to apply to.
        EditorPage.edit(run.web, true)
        run.tap("缩进")
        run.until { "keyboard:indent" in run.page.actions }
        EditorPage.select(run.web)
        run.tap("粗体")
        run.until { "bold" in run.page.marks }
        // Colour and block style open sheets whose entries are plain text, so they are picked with
        // click rather than tap.
        run.tap("颜色")
        run.click("红色")
        run.until { "color:red" in run.page.marks }
        run.tap("块样式")
        run.click("标题 1")
        run.until { "kind:heading1" in run.page.marks }
        run.tap("链接")
        // The link editor's field has no label, so it is found as the node that accepts text
        // input.
        run.until { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasSetTextAction()).performTextInput("https://example.com/a")
        run.click("确定")
        run.until { run.page.link == "https://example.com/a" }
        // Each menu item closes the menu, so it is reopened before every item; page.block turning
        // null shows it closed.
        EditorPage.blockMenu(run.web)
        run.click("复制块引用")
        run.until { run.clip() == "((${block.id}))" && run.page.block == null }
        EditorPage.blockMenu(run.web)
        run.click("复制块链接")
        // A block link is the web host followed by /o/, the note id and the block id.
        run.until { run.clip() == "https://${WebPolicy.HOST}/o/${note.id}/${block.id}" && run.page.block == null }
        EditorPage.blockMenu(run.web)
        run.click("复制一份")
        // Duplicating is checked in the note's data: one block becomes two.
        run.until { note.blocks.size == 2 && run.page.block == null }
        // The order must match exactly. The two copy items add no entry, and only block:duplicate
        // reaches the page's action list.
        assertEquals(listOf("keyboard:indent", "format:bold", "format:color:red", "format:kind:heading1", "format:link", "block:duplicate"), run.page.actions)
    }

    /**
     * A content provider that serves picked.docs. Only a path ending in photo.png opens, as a
     * fresh read-only temp file, and every other path throws FileNotFoundException. close does
     * nothing on the returned descriptor.
     */
    class Picked : ContentProvider() {
        override fun onCreate() = true
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            if (uri.lastPathSegment == "photo.png") object : ParcelFileDescriptor(open(File.createTempFile("photo", ".png"), MODE_READ_ONLY)) { override fun close() {} }
            else throw FileNotFoundException(uri.toString())
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) = null
        override fun getType(uri: Uri) = "image/png"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }

    /** The page's file chooser gets back only the picked content it can read. */
    @Test fun filePicker() {
        run.start()
        // Registers the provider under the authority the picked URIs use.
        Robolectric.buildContentProvider(Picked::class.java).create("picked.docs")
        var handed: Array<Uri>? = null
        // File chooser params as a page would send them: several images, with no capture.
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN_MULTIPLE
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
        }
        // onShowFileChooser must accept the request, and the callback stores what the app finally
        // hands back.
        assertTrue(ShadowEditorWebView.of(run.web).webChromeClient!!.onShowFileChooser(run.web, { handed = it }, params))
        val picker = shadowOf(run.activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val good = Uri.parse("content://picked.docs/photo.png")
        val clip = ClipData.newRawUri("", good)
        // Besides the readable URI, the clip holds one the provider cannot open, one under the
        // app's own exports authority, and a file: URI. All three are expected to be dropped.
        listOf("content://picked.docs/gone.png", "content://${run.app.packageName}.exports/x/photo.png", "file:///sdcard/photo.png")
            .forEach { clip.addItem(ClipData.Item(Uri.parse(it))) }
        shadowOf(run.activity).receiveResult(picker, Activity.RESULT_OK, Intent().also { it.clipData = clip })
        // The status line counts only the one accepted file.
        run.until { "已选择 1 个文件，正在交给编辑器处理…" in run.text() }
        assertEquals(listOf(good), handed?.toList())
    }

    /** A downloaded attachment is saved to the chosen document, the next one shared. */
    @Test fun attachmentDownload() {
        run.start()
        // 150,000 bytes, more than two 65,536-byte chunks, filled with a position-dependent
        // pattern so that a lost or reordered piece changes the bytes compared below.
        val bytes = ByteArray(150_000) { (it % 251).toByte() }
        val target = Uri.parse("content://docs.example/document/7")
        val saved = ByteArrayOutputStream()
        // The shadow resolver collects whatever the app writes to the chosen document.
        shadowOf(run.activity.contentResolver).registerOutputStream(target, saved)
        assertTrue(EditorPage.download(run.web, "报告.pdf", bytes))
        run.click("保存到手机")
        // Save starts a create-document request whose title must be the attachment name.
        val create = shadowOf(run.activity).nextStartedActivityForResult.intent
        assertEquals("报告.pdf", create.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(run.activity).receiveResult(create, Activity.RESULT_OK, Intent().setData(target))
        run.until { "附件已保存" in run.text() }
        assertArrayEquals(bytes, saved.toByteArray())
        // A second, 10-byte download goes to sharing instead of saving.
        assertTrue(EditorPage.download(run.web, "图.png", bytes.copyOf(10)))
        run.click("分享给其他应用")
        var chooser: Intent? = null
        // nextStartedActivity hands out one started intent per call, so the loop keeps taking them
        // until a chooser appears.
        run.until { chooser = shadowOf(run.activity).nextStartedActivity; chooser?.action == Intent.ACTION_CHOOSER }
        val send = chooser!!.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/png", send.type)
        val stream = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The shared stream comes from the app's exports authority. The shared-exports cache
        // folder must then hold exactly one file, with the original name and bytes.
        assertEquals("${run.app.packageName}.exports", stream.authority)
        val shared = File(run.activity.cacheDir, "shared-exports").walk().single { it.isFile }
        assertEquals("图.png", shared.name)
        assertArrayEquals(bytes.copyOf(10), shared.readBytes())
    }

    /** The tel:, mailto: and web links, posted or tapped, open outside the app. */
    @Test fun externalLinks() {
        run.start()
        // Idles the main looper for a second, taps the link, then waits for and returns the next
        // started activity.
        fun open(href: String): Intent {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            EditorPage.tapLink(run.web, href)
            var started: Intent? = null
            run.until { started = shadowOf(run.activity).nextStartedActivity; started != null }
            return started!!
        }
        // tel opens the dialer and mailto a send-to intent, both with the URI unchanged.
        open("tel:+8610123456").let { assertEquals(Intent.ACTION_DIAL to "tel:+8610123456", it.action to it.dataString) }
        open("mailto:a@example.com").let { assertEquals(Intent.ACTION_SENDTO to "mailto:a@example.com", it.action to it.dataString) }
        // Web links open as VIEW with the browsable category.
        open("https://example.com/read?x=1").let {
            assertEquals(Intent.ACTION_VIEW to "https://example.com/read?x=1", it.action to it.dataString)
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE))
        }
        // A relative path is resolved against the app's web host before opening.
        open("/help").let { assertEquals(Intent.ACTION_VIEW to "https://${WebPolicy.HOST}/help", it.action to it.dataString) }
    }

    /** Note, block and today links open in the app, on launch and on a new intent. */
    @Test fun appLinks() {
        AppRun.notebook()
        val note = EditorNotes.add("链接目标", text = "甲\n乙")
        val other = EditorNotes.live().first { it.title == "周计划" }
        // Launching with the app's own scheme and a note and block path must open that note and
        // reveal that block.
        run.start("cando-os://o/${note.id}/${note.blocks[1].id}")
        run.until { run.page.current == note.id && run.page.revealed == note.blocks[1].id && "链接目标" in run.text() }
        // Delivers a VIEW intent as a new intent to the running activity, then puts the launch
        // intent back so the activity's intent is the same for every call.
        fun view(link: String) = run.activity.let {
            val launched = it.intent
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
            it.intent = launched
        }
        // The https form on the web host opens a note as well, and the today link opens today's
        // daily note.
        view("https://${WebPolicy.HOST}/o/${other.id}")
        run.until { run.page.current == other.id && "周计划" in run.text() }
        view("cando-os://today")
        run.until { run.page.current == EditorNotes.daily(EditorNotes.today())!!.id }
    }
}
