package com.norbenor.os

import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.webkit.WebView
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.norbenor.os.stubs.EditorNotes
import com.norbenor.os.stubs.EditorPage
import com.norbenor.os.stubs.SignInService
import com.norbenor.os.stubs.Stubs
import java.io.File
import java.time.Duration
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app as its users do, through the manifest (its launcher intent, or a VIEW intent of
 * a link), in Robolectric on the stand-ins of stubs/, and reads what the screen shows.
 */
internal class AppRun(private val compose: ComposeTestRule) {
    val app: Application = ApplicationProvider.getApplicationContext()
    lateinit var scenario: ActivityScenario<MainActivity>
    val downloads: File = Stubs.install(app)
    val activity: MainActivity get() { var shown: MainActivity? = null; scenario.onActivity { shown = it }; return shown!! }
    val web: WebView get() = EditorPage.business()!!
    val page: EditorPage.Page get() = EditorPage.page(web)!!

    /** Launches signed in (unless told) and waits for the editor page to settle. */
    fun start(link: String? = null, signedIn: Boolean = true): AppRun {
        if (signedIn) SignInService.signIn()
        val intent = if (link == null) app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        else Intent(Intent.ACTION_VIEW, Uri.parse(link)).setPackage(app.packageName)
        scenario = ActivityScenario.launch(intent)
        until { EditorPage.business()?.let(EditorPage::page)?.booted == true }
        if (signedIn) until { page.ready && "正在加载编辑器" !in text() }
        return this
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        compose.waitForIdle()
    }

    fun until(check: () -> Boolean) {
        repeat(300) { idle(); if (runCatching(check).getOrDefault(false)) return; Thread.sleep(5) }
        fail("timed out; the screen shows:\n" + text())
    }

    /** Every text on the screen, dialogs, sheets and the shown page included, one a line. */
    fun text(): String = (compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes(false).flatMap(::texts) +
        EditorPage.business()?.takeIf { it.isShown }?.let(EditorPage::visibleText).orEmpty()).joinToString("\n")

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text) +
            node.children.flatMap(::texts)

    /** A PNG of the window as drawn (needs @GraphicsMode(NATIVE)). */
    fun screenshot(file: File) = scenario.onActivity {
        val decor = it.window.decorView
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        file.outputStream().use { out -> bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) }
    }

    companion object {
        /** A small notebook: today's journal page, two notes with a tag, one favorite. */
        fun notebook() {
            EditorNotes.add(EditorNotes.today().toString(), "daily", text = "今天读完了第三章", date = EditorNotes.today())
            EditorNotes.add("读书笔记", text = "第一段\n第二段", tags = listOf("读书"), favorite = true)
            EditorNotes.add("周计划", text = "周一 整理")
        }
    }
}
