/*
 * Robolectric UI tests that launch the full app through AppRun and walk the journal, notes list,
 * search, sidebar drawer and quick jump by tapping Compose nodes. Notes and account details are
 * seeded first through EditorNotes and SignInService. Every check polls with run.until and looks
 * only at nodes whose x position in the root is not negative. Off-screen drawer or strip content
 * is therefore left out of titles, shows and tap. setUp gives each test a fresh AppRun, and
 * tearDown closes its scenario.
 */
package com.norbenor.os

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionCollection
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.norbenor.os.stubs.EditorNotes
import com.norbenor.os.stubs.SignInService
import java.time.DayOfWeek
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Journal, notes list, search, sidebar drawer and quick jump, driven from the app's start. */
@RunWith(RobolectricTestRunner::class)
class NavigationTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var run: AppRun
    /**
     * A getter, so every use reads EditorNotes.today() afresh.
     */
    private val today get() = EditorNotes.today()

    @Before fun setUp() { run = AppRun(compose) }

    @After fun tearDown() { runCatching { run.scenario.close() } }

    /** Today's page, the week and month strip with its week label, picking a day. */
    @Test fun journal() {
        AppRun.notebook()
        // Another day of the same Monday-started week: the day after when today is Monday,
        // otherwise the day before.
        val other = if (today.dayOfWeek == DayOfWeek.MONDAY) today.plusDays(1) else today.minusDays(1)
        // A day of the same month at least seven days away: the 22nd for days up to the 14th,
        // otherwise the 8th.
        val far = other.withDayOfMonth(if (other.dayOfMonth <= 14) 22 else 8)
        val otherNote = EditorNotes.add(other.toString(), "daily", text = "另一天", date = other)
        val farNote = EditorNotes.add(far.toString(), "daily", text = "远一点", date = far)
        run.start()
        assertEquals(EditorNotes.daily(today)!!.id, run.page.current)
        run.until { "${today.year}年${today.monthValue}月 · ${EditorNotes.week(today)}" in run.text() }
        // Tapping a day number switches to that day's note and updates the month and week label.
        tap(other.dayOfMonth.toString())
        run.until { run.page.current == otherNote.id && "${other.year}年${other.monthValue}月 · ${EditorNotes.week(other)}" in run.text() }
        tap("展开月历", description = true)
        // The row count of a Monday-first month grid is the leading days before the 1st plus the
        // month's length, rounded up to whole weeks. A 31-day month starting on a Sunday gives (6
        // + 31 + 6) / 7 = 6 rows.
        val weeks = (other.withDayOfMonth(1).dayOfWeek.value - 1 + other.lengthOfMonth() + 6) / 7
        // Every cell of those weeks must be on screen, and the toggle must now offer to collapse.
        run.until { visible(days()) == weeks * 7 && visible(compose.onAllNodes(hasContentDescription("收起月历"))) == 1 }
        tap(far.dayOfMonth.toString())
        run.until { run.page.current == farNote.id && EditorNotes.week(far) in run.text() }
    }

    /** The notes tab sorted, filtered by kind, and loaded further. */
    @Test fun notesList() {
        // 55 notes on successive days, n54 the newest, so the default order starts with n54 and
        // needs more than one page. The book note is older than all of them.
        repeat(55) { EditorNotes.add("n%02d".format(it), created = today.minusDays(60L - it)) }
        EditorNotes.add("三体", "book", created = today.minusDays(100))
        run.start()
        drawer("笔记")
        run.until { titles().firstOrNull() == "n54" }
        // The list scrolls by index, so the load-more row must be scrolled to before it can be
        // tapped.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("加载更多"))
        tap("加载更多")
        run.until {
            // Scrolling is repeated inside the poll because the loaded rows appear only once the
            // reply lands.
            compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("三体"))
            shows("三体") && !shows("加载更多")
        }
        tap("排序", description = true)
        tap("标题")
        // Title order puts n00 first, and index 0 is scrolled to on every try so the top rows are
        // in view.
        run.until { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0); titles().take(2) == listOf("n00", "n01") }
        tap("书")
        run.until { titles() == listOf("三体") }
    }

    /** A search by query, scope, sort and kind, and a note created from it. */
    @Test fun search() {
        EditorNotes.add("周计划", text = "周一 整理", created = today.minusDays(2))
        EditorNotes.add("本周回顾", "book", created = today.minusDays(1))
        run.start()
        drawer("搜索")
        run.until { shows("输入关键词搜索笔记") }
        compose.onNode(hasSetTextAction()).performTextInput("周")
        searched { titles() == listOf("周计划", "本周回顾", "周计划") && shows("周一 整理", substring = true) && shows("新建「周」") }
        tap("筛选", description = true)
        tap("最近修改")
        searched { titles() == listOf("本周回顾", "周计划", "周计划") }
        tap("标题")
        // Title scope drops the body snippet, and the seeded title is listed once.
        searched { titles() == listOf("本周回顾", "周计划") && !shows("周一 整理", substring = true) }
        tap("书")
        searched { titles() == listOf("本周回顾") }
        // A query with no match offers to create a note with that title.
        compose.onNode(hasSetTextAction()).performTextReplacement("旅行计划")
        searched { shows("新建「旅行计划」") }
        tap("新建「旅行计划」")
        run.until {
            val made = EditorNotes.live().singleOrNull { it.title == "旅行计划" }
            // The new note must get the type whose kind is page, become current, and close the
            // search screen.
            made != null && made.type == EditorNotes.types.first { it.kind == "page" }.id && run.page.current == made.id && !shows("搜索")
        }
    }

    /** The drawer's account, favorites, recent, types, heat map, settings and tags. */
    @Test fun sidebar() {
        AppRun.notebook()
        // The account name and email shown at the top of the drawer come from SignInService.
        SignInService.displayName = "小林"; SignInService.email = "lin@example.com"
        EditorNotes.add("星际穿越", "movie")
        val past = today.minusDays(3)
        val pastNote = EditorNotes.add(past.toString(), "daily", text = "旧日记", date = past, created = past)
        run.start()
        openDrawer()
        run.until { shows("小林") && shows("lin@example.com · 5 篇笔记") && shows("读书笔记") && shows(today.toString()) && !shows("周计划") }
        tap("最近编辑")
        run.until { shows("周计划") && shows("星际穿越") }
        tap("电影")
        run.until { !shows("小林") && titles() == listOf("星际穿越") }
        openDrawer()
        // The heat map cell is matched by a substring of its content description: month, day, and
        // the start of the weekday.
        tap("${past.monthValue}月${past.dayOfMonth}日 周", description = true)
        run.until { run.page.current == pastNote.id && !shows("小林") }
        openDrawer()
        tap("全部")
        run.until { shows("收藏") && titles() == listOf("读书笔记") }
        tap("返回", description = true)
        openDrawer()
        tap("设置")
        run.until { shows("外观") && !shows("最近编辑") }
        tap("返回", description = true)
        run.until { !shows("外观") }
        openDrawer()
        tap("标签")
        run.until { titles() == listOf("读书") && shows("1 篇笔记") }
        tap("读书")
        run.until { titles() == listOf("读书笔记") }
    }

    /** The quick jump sheet lists the other recent notes and opens one. */
    @Test fun quickJump() {
        AppRun.notebook()
        val (book, plan) = listOf("读书笔记", "周计划").map { title -> EditorNotes.live().first { it.title == title } }
        book.viewed = System.currentTimeMillis() - 60_000; plan.viewed = System.currentTimeMillis() - 120_000
        run.start()
        tap("最近笔记", description = true)
        run.until { shows("跳到最近的笔记") && titles() == listOf("读书笔记", "周计划") }
        tap("周计划")
        run.until { run.page.current == plan.id && !shows("跳到最近的笔记") }
    }

    /**
     * Moves the Compose main clock 100 ms forward before every check, so search work that waits on
     * time can run.
     */
    private fun searched(check: () -> Boolean) = run.until { compose.mainClock.advanceTimeBy(100); check() }

    /**
     * Day cells are recognised by their click label, not by their number text.
     */
    private fun days() = compose.onAllNodes(SemanticsMatcher("a day of the strip") {
        it.config.getOrNull(SemanticsActions.OnClick)?.label == "去这一天的日记"
    })

    /**
     * Counts only nodes whose x position in the root is not negative.
     */
    private fun visible(nodes: SemanticsNodeInteractionCollection) = nodes.fetchSemanticsNodes().count { it.positionInRoot.x >= 0f }

    private fun shows(text: String, substring: Boolean = false) = visible(compose.onAllNodes(hasText(text, substring), useUnmergedTree = true)) > 0

    /**
     * Titles of on-screen clickable nodes, in tree order, whose first text is a known note title;
     * labels and other texts are left out.
     */
    private fun titles(): List<String> {
        val known = EditorNotes.notes.values.map { it.title }.toSet()
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes().filter { it.positionInRoot.x >= 0f }
            .mapNotNull { node -> node.config.getOrNull(SemanticsProperties.Text)?.firstOrNull()?.text?.takeIf { it in known } }
    }

    /**
     * Clicks the first on-screen clickable node matching the text, or matching a substring of its
     * content description. When none is on screen, indexOfFirst gives -1 and the lookup throws.
     */
    private fun tap(text: String, description: Boolean = false) = run.until {
        val nodes = compose.onAllNodes((if (description) hasContentDescription(text, substring = true) else hasText(text)) and hasClickAction())
        val node = nodes[nodes.fetchSemanticsNodes().indexOfFirst { it.positionInRoot.x >= 0f }]
        // Scrolling can fail for nodes outside a scrollable container, so its error is ignored and
        // the click goes ahead.
        runCatching { node.performScrollTo() }
        node.performClick()
        true
    }

    /**
     * The settings entry showing is the sign that the drawer is open.
     */
    private fun openDrawer() {
        tap("菜单", description = true)
        run.until { shows("设置") }
    }

    /**
     * Opens the drawer, picks an item, then waits for the drawer to close.
     */
    private fun drawer(item: String) { openDrawer(); tap(item); run.until { !shows("设置") } }
}
