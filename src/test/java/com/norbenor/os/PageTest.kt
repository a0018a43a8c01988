/*
 * Drives the whole app from its start, through an AppRun built on an empty Compose rule, and
 * checks three things: that notes open from the list, from a link and from a search hit; that each
 * page-menu entry changes the stubbed note; and that the create sheet keeps drafts and makes notes
 * and tasks. Every test gets a fresh AppRun in setUp, and close shuts its scenario afterwards. The
 * private helpers find clickable nodes by text or content description and skip any node placed
 * left of the screen. menu and drawer open their container before tapping an entry. Most checks
 * are conditions handed to run.until rather than direct assertions.
 */
package com.norbenor.os

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.espresso.Espresso
import com.norbenor.os.stubs.EditorNotes
import com.norbenor.os.stubs.EditorPage
import com.norbenor.os.stubs.SignInService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Opening a note, the page menu and the create sheet, driven from the app's start. */
@RunWith(RobolectricTestRunner::class)
class PageTest {
    /**
     * The empty rule launches no activity itself; AppRun receives it so it can reach whatever
     * activity its scenario starts.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var run: AppRun

    @Before fun setUp() { run = AppRun(compose) }

    /**
     * runCatching keeps teardown from failing when the scenario was never started or was already
     * closed.
     */
    @After fun close() { runCatching { run.scenario.close() } }

    /** A note opened from the list, a link and a search hit (revealed), its title and favorite state, back through history. */
    @Test fun openNote() {
        // The notebook is seeded before lookup and start, so the two titles exist and their ids
        // can be compared with run.page.current.
        AppRun.notebook()
        val (book, plan) = listOf("读书笔记", "周计划").map { title -> EditorNotes.live().first { it.title == title } }
        run.start()
        drawer("笔记")
        tap("读书笔记")
        // Waiting on both the id and the text "第二段" makes sure the page's content has rendered,
        // not just that the id switched.
        run.until { run.page.current == book.id && "第二段" in run.text() }
        tap("笔记菜单", description = true)
        run.until { shows("取消收藏") }
        // Back should only dismiss the menu; waiting for "取消收藏" to vanish confirms that.
        Espresso.pressBack()
        run.until { !shows("取消收藏") }
        // Following an in-page link to plan pushes history, so the first 返回 lands on book and the
        // second returns to the list.
        EditorPage.follow(run.web, "/o/${plan.id}")
        run.until { run.page.current == plan.id && "周一 整理" in run.text() }
        tap("返回", description = true)
        run.until { run.page.current == book.id && "第一段" in run.text() }
        tap("返回", description = true)
        run.until { shows("周计划") && shows("全部") }
        drawer("搜索")
        compose.onNode(hasSetTextAction()).performTextInput("第二段")
        // The paused main clock is moved 100 ms on every check so time-driven work behind the
        // search can move forward.
        run.until { compose.mainClock.advanceTimeBy(100); shows("读书笔记") }
        tap("读书笔记")
        // The hit must also reveal the note's second block (index 1), not merely open the note.
        run.until { run.page.current == book.id && run.page.revealed == book.blocks[1].id }
    }

    /** The page menu's favorite, reading mode, links, page commands, copy, share, export and trash. */
    @Test fun pageMenu() {
        // Leading and trailing spaces let 整理标题 be checked against the trimmed "周一 整理"; conflicts =
        // 2 produces the "有 2 个没采用的版本" line.
        val plan = EditorNotes.add("周计划", text = " 周一 整理 ").apply { conflicts = 2 }
        run.start("cando-os://o/${plan.id}")
        run.until { run.page.current == plan.id }
        menu("收藏")
        run.until { plan.favorite && shows("取消收藏") && shows("有 2 个没采用的版本") }
        tap("阅读模式")
        run.until { run.page.reading }
        menu("复制链接")
        run.until { clip() == WebPolicy.webLink(plan.id) }
        menu("分享链接")
        run.until { shared()?.getStringExtra(Intent.EXTRA_TEXT) == WebPolicy.webLink(plan.id) }
        // These four entries only open an overlay, so each is checked by the overlay name the page
        // reports.
        for ((label, overlay) in listOf("添加图标" to "pageIcon", "历史版本" to "pageHistory", "换模板" to "pageTemplate", "合并" to "pageMerge")) {
            menu(label)
            run.until { run.page.overlay == overlay }
        }
        menu("添加封面")
        run.until { plan.cover }
        menu("写 agency")
        run.until { plan.text.endsWith("## agency") }
        menu("大纲")
        run.until { plan.layout == "outline" }
        menu("整理标题")
        run.until { plan.blocks.first().text == "周一 整理" }
        menu("复制全文")
        run.until { clip() == plan.text }
        menu("分享 Markdown 文件")
        // The shared stream's uri path is resolved under cacheDir, and the file there must hold
        // exactly the note text.
        run.until { shared()?.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)?.let { File(run.app.cacheDir, it.path!!).readText() } == plan.text }
        menu("导出 Markdown")
        val out = File(run.app.filesDir, "exported.md")
        val document = Uri.parse("content://com.android.externalstorage.documents/document/primary%3A%E5%91%A8%E8%AE%A1%E5%88%92.md")
        // The supplier is registered before the result arrives, so the app's write to this
        // document lands in out.
        shadowOf(run.app.contentResolver).registerOutputStreamSupplier(document) { out.outputStream() }
        run.until { shadowOf(run.activity).peekNextStartedActivityForResult() != null }
        val request = shadowOf(run.activity).nextStartedActivityForResult.intent
        // The request must be a create-document intent whose suggested title is the note title
        // plus ".md".
        assertEquals(Intent.ACTION_CREATE_DOCUMENT to "周计划.md", request.action to request.getStringExtra(Intent.EXTRA_TITLE))
        shadowOf(run.activity).receiveResult(request, Activity.RESULT_OK, Intent().setData(document))
        run.until { out.exists() && out.readText() == plan.text }
        menu("移到回收站")
        run.until { shows("将“周计划”移到回收站。需要恢复时，请在电脑端操作。") }
        // The second tap on 移到回收站 is the confirm button in the dialog that opened.
        tap("移到回收站")
        run.until { plan.trashed && shows("已移到回收站，可在电脑端恢复") }
    }

    /** An inbox draft kept across a restart and saved to today, a same-title notice, then a new note and a new task that open. */
    @Test fun createSheet() {
        // commit writes synchronously, so the stored user id is in place before the app starts.
        run.app.getSharedPreferences("business-identity", Context.MODE_PRIVATE).edit().putString("user-id", SignInService.user).commit()
        AppRun.notebook()
        run.start()
        tap("新建", description = true)
        tap("Inbox")
        compose.onNode(hasSetTextAction()).performTextInput("买牛奶")
        // Closing and restarting checks that the unsaved Inbox text survives a new activity.
        run.scenario.close()
        run.start()
        tap("新建", description = true)
        run.until { shows("买牛奶") }
        tap("保存到今天", description = true)
        run.until { EditorNotes.daily(EditorNotes.today())!!.text.endsWith("买牛奶") && shows("已保存到今天的日记") }
        tap("新建", description = true)
        tap("笔记")
        compose.onNode(hasSetTextAction()).performTextInput("读书笔记")
        // An existing title shows a notice instead of creating a duplicate note.
        run.until { compose.mainClock.advanceTimeBy(100); shows("已有同名笔记「读书笔记」，不新建，点右上角打开") }
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNode(hasSetTextAction()).performTextInput("旅行清单")
        // The field settles first, so the IME action submits the new title.
        run.idle()
        compose.onNode(hasSetTextAction()).performImeAction()
        // let on the nullable id passes only when a note with that title exists and is the open
        // page.
        run.until { EditorNotes.live().find { it.title == "旅行清单" }?.id.let { it != null && run.page.current == it } }
        tap("返回", description = true)
        tap("新建", description = true)
        tap("任务")
        compose.onNode(hasSetTextAction()).performTextInput("交报告 明天")
        // The trailing "明天" is kept out of the task name shown.
        run.until { shows("任务名：交报告") }
        tap("添加", description = true)
        run.until { EditorNotes.live().find { it.kind == "task" && it.title == "交报告" }?.id.let { it != null && run.page.current == it } }
    }

    private fun clip() = run.app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Share sheets arrive as a chooser, so the real share intent is read from its EXTRA_INTENT.
     */
    private fun shared(): Intent? = shadowOf(run.app).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)

    /**
     * Nodes at a negative x are laid out off screen, such as a closed drawer, and do not count as
     * shown.
     */
    private fun shows(text: String) =
        compose.onAllNodes(hasText(text), useUnmergedTree = true).fetchSemanticsNodes().any { it.positionInRoot.x >= 0f }

    /**
     * If no on-screen node matches, indexOfFirst gives -1 and the lookup throws; the step relies
     * on how run.until treats a throwing block. Scrolling is wrapped because not every node sits
     * in a scrollable container.
     */
    private fun tap(text: String, description: Boolean = false) = run.until {
        val nodes = compose.onAllNodes((if (description) hasContentDescription(text) else hasText(text)) and hasClickAction())
        val node = nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.x >= 0f }]
        runCatching { node.performScrollTo() }
        node.performClick()
        true
    }

    private fun menu(item: String) { tap("笔记菜单", description = true); tap(item) }

    /**
     * Waiting for 设置 to appear and then disappear brackets the drawer being open, so the next step
     * starts with it closed.
     */
    private fun drawer(item: String) { tap("菜单", description = true); run.until { shows("设置") }; tap(item); run.until { !shows("设置") } }
}
