/*
 * Runs the full app under Robolectric with native graphics and checks five areas: renderer crash
 * recovery, the home-screen heat widget, Sentry event scrubbing, the shell time zone, and state
 * kept across activity recreation. newRun records every AppRun it makes, so teardown can close
 * each scenario one by one. Teardown also resets ShellTimeZone, which keeps its value outside any
 * activity. draw renders the decor view into an offscreen bitmap and is called inside several
 * waits. rebuilt combines it with a check that a new editor page exists and is ready. Native
 * graphics mode makes the widget's bitmaps hold real pixels for the color checks.
 */
package com.norbenor.os

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.view.View
import android.widget.ImageView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.norbenor.os.stubs.EditorNotes
import com.norbenor.os.stubs.EditorPage
import io.sentry.SentryEvent
import io.sentry.protocol.Mechanism
import io.sentry.protocol.Message
import io.sentry.protocol.Request
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.User
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Renderer crash, heat widget, telemetry scrubbing, time zone, state across recreation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShellTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A test may start several runs; keeping them all lets close shut each one.
     */
    private val runs = mutableListOf<AppRun>()

    private fun newRun() = AppRun(compose).also { runs += it }

    @After fun close() {
        runs.forEach { run -> runCatching { run.scenario.close() } }
        // Clearing the shell zone sends the next test back to the device zone.
        ShellTimeZone.set(null)
    }

    /**
     * Draws the whole window onto a fresh ARGB bitmap that is then thrown away. It runs on the
     * activity through onActivity.
     */
    private fun draw(run: AppRun) = run.scenario.onActivity {
        val decor = it.window.decorView
        decor.draw(Canvas(Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)))
    }

    private fun sidebar(run: AppRun, label: String) {
        compose.onNodeWithContentDescription("菜单").performClick()
        run.until { compose.onNodeWithText(label).fetchSemanticsNode().positionInRoot.x >= 0f }
        compose.onNodeWithText(label).performClick()
    }

    /**
     * True only when a business page exists, is a different object from old (identity, not
     * equality), and its page reports ready.
     */
    private fun rebuilt(run: AppRun, old: Any?): Boolean {
        draw(run)
        return EditorPage.business()?.takeIf { it !== old }?.let(EditorPage::page)?.ready == true
    }

    /** A crash rebuilds the editor on its own once; a second within the budget waits for 重新打开编辑器. */
    @Test fun rendererCrash() {
        val run = newRun().start()
        val first = run.web
        // The first crash is rebuilt without user action, and a notice asks the user to check
        // saved content.
        EditorPage.crash(first)
        run.until { rebuilt(run, first) }
        run.until { "编辑器已重新打开，请核对已保存内容及同步状态" in run.text() }
        val second = run.web
        // A second crash soon after exceeds the recovery budget of one automatic rebuild per
        // minute, so automatic recovery is paused. No business page exists until the user taps
        // 重新打开编辑器.
        EditorPage.crash(second)
        run.until { "编辑器连续停止，已暂停自动恢复。可手动重试；请勿清除应用数据。" in run.text() }
        assertNull(EditorPage.business())
        compose.onNodeWithText("重新打开编辑器").performClick()
        // A manual reopen is not limited by the budget.
        run.until { rebuilt(run, second) }
    }

    /** The widget draws the bridge's heat snapshot, arms the midnight alarm, opens today and shows the signed-out state. */
    @Test fun heatWidget() {
        val run = newRun()
        val widgets = shadowOf(AppWidgetManager.getInstance(run.app))
        // Binding id 7 to the HeatWidget provider gives the shadow a widget view to inspect.
        widgets.bindAppWidgetId(7, ComponentName(run.app, HeatWidget::class.java))
        fun view(id: Int): View? = widgets.getViewFor(7)?.findViewById(id)
        fun image(id: Int) = ((view(id) as ImageView).drawable as BitmapDrawable).bitmap
        // Scans every pixel for an exact ARGB match. Colors come in as Long and toInt keeps the
        // low 32 bits, which is the packed value getPixels returns.
        fun has(bitmap: Bitmap, color: Long) = IntArray(bitmap.width * bitmap.height)
            .also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.contains(color.toInt())
        AppRun.notebook()
        run.start()
        run.until { view(R.id.heat_root)?.contentDescription == "温故：今天达标一项" }
        // Both the light and the dark image must contain entry 2 of their palette.
        assertTrue(has(image(R.id.heat_light), WenguPalette.light[2]) && has(image(R.id.heat_dark), WenguPalette.dark[2]))
        // The snapshot is stored under noBackupFilesDir, and its date must be today in the
        // editor's terms.
        val stored = JSONObject(File(run.app.noBackupFilesDir, "widget-heat.json").readText()).getJSONObject("snapshot")
        assertEquals(EditorNotes.today().toString(), stored.getString("date"))

        val alarms = shadowOf(run.app.getSystemService(AlarmManager::class.java))
        run.until { alarms.scheduledAlarms.isNotEmpty() }
        val midnight = alarms.scheduledAlarms.single()
        val zone = ZoneId.of(stored.getString("timeZone"))
        // The alarm fires one minute after the next local midnight in the snapshot's zone: the
        // start of tomorrow in that zone, in epoch ms, plus 60,000.
        assertEquals(LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() + 60_000, midnight.triggerAtTime)
        val drawn = image(R.id.heat_light)
        alarms.fireAlarm(midnight)
        // Firing the alarm must redraw the widget; the bitmap is compared by identity.
        run.until { image(R.id.heat_light) !== drawn }

        // Clicking the widget root starts MainActivity with the today deep link.
        view(R.id.heat_root)!!.performClick()
        val open = shadowOf(run.app).nextStartedActivity
        assertEquals(Uri.parse("cando-os://today") to MainActivity::class.java.name, open.data to open.component?.className)

        // A login gate message from the page switches the widget to its signed-out description.
        EditorPage.post(run.web, JSONObject().put("type", "gate").put("gate", "login"))
        run.until { view(R.id.heat_root)?.contentDescription == "温故：登录 cando-os 后显示" }
    }

    /** Sentry's beforeSend keeps symbols and the app's tags, drops PII and sends ip 0.0.0.0. */
    @Test fun telemetryScrubbing() {
        // Every field that could carry personal data is filled. The mechanism argument picks
        // between the current-process path and the earlier-process path.
        fun event(mechanism: String) = SentryEvent().apply {
            release = "cando-os-android@0.4.1+41"
            message = Message().apply { formatted = "笔记 读书笔记 of alice@example.com" }
            user = User().apply { email = "alice@example.com"; id = "u-1"; ipAddress = "10.0.0.7" }
            request = Request().apply { url = "https://os.notes.example/o/secret" }
            setTag("account", "alice"); setExtra("note", "私密内容")
            exceptions = listOf(SentryException().apply {
                type = "IllegalStateException"; module = "java.lang"; value = "alice@example.com"
                this.mechanism = Mechanism().apply { type = mechanism; isHandled = false }
                stacktrace = SentryStackTrace(listOf(
                    SentryStackFrame().apply { module = "com.norbenor.os.MainActivity"; function = "onCreate"; filename = "MainActivity.kt"; lineno = 42 },
                    SentryStackFrame().apply { module = "alice@example.com"; function = "open 读书笔记"; filename = "/sdcard/alice/notes.kt"; lineno = 0 },
                ))
            })
        }
        // The 40-character commit comes back below as the fe_commit tag.
        val build = EditorBuild("a".repeat(40), "b".repeat(64), null)
        val sent = NativeTelemetryPrivacy.clean(event("generic"), "session-1", "0.4.1", build)!!
        val exception = sent.exceptions!!.single()
        // The first frame is app code and must survive whole; the second is full of personal data
        // and must be emptied.
        val (kept, dropped) = exception.stacktrace!!.frames!!
        assertEquals(listOf("IllegalStateException", "java.lang", "generic", false, "com.norbenor.os.MainActivity", "onCreate", "MainActivity.kt", 42),
            listOf(exception.type, exception.module, exception.mechanism!!.type, exception.mechanism!!.isHandled, kept.module, kept.function, kept.filename, kept.lineno))
        // The app's own tags are added, and the caller-set account tag is removed.
        assertEquals(listOf("android", "session-1", "0.4.1", "a".repeat(40), null), listOf("client", "app_session", "app_version", "fe_commit", "account").map(sent::getTag))
        assertEquals(listOf(null, null, null, null, null, null, null, null, null, "0.0.0.0", "cando-os-android@0.4.1+41"),
            listOf(sent.message, exception.value, sent.request, sent.getExtra("note"), dropped.module, dropped.function, dropped.filename, dropped.lineno, sent.user!!.email, sent.user!!.ipAddress, sent.release))
        // An AppExitInfo event belongs to an earlier process, so the current session and version
        // are swapped for placeholder tags.
        val previous = NativeTelemetryPrivacy.clean(event("AppExitInfo"), "session-1", "0.4.1", build)!!
        assertEquals(listOf("previous-process", "see-release"), listOf(previous.getTag("app_session"), previous.getTag("app_version")))
        // An event with nothing in it is dropped entirely, shown by a null return.
        assertNull(NativeTelemetryPrivacy.clean(SentryEvent(), "session-1", "0.4.1", build))
    }

    /** The timeZone message sets the shell zone and the stored zone, and 日记 then opens that zone's today. */
    @Test fun timeZone() {
        // The two zones are 25 hours apart, so their dates always differ from each other and at
        // least one differs from the device date. first throws only if neither does.
        val zone = listOf("Pacific/Kiritimati", "Pacific/Pago_Pago").first { LocalDate.now(ZoneId.of(it)) != LocalDate.now() }
        val day = LocalDate.now(ZoneId.of(zone))
        val run = newRun()
        AppRun.notebook()
        // The daily note is dated with that zone's day, so opening it proves the zone was applied.
        val note = EditorNotes.add(day.toString(), "daily", text = "时区的今天", date = day)
        run.start()
        assertTrue(EditorPage.timeZone(run.web, zone))
        run.until { ShellTimeZone.id == zone }
        // The zone is also saved in the navigation preferences under time-zone.
        assertEquals(zone, run.app.getSharedPreferences("navigation", Context.MODE_PRIVATE).getString("time-zone", null))
        sidebar(run, "日记")
        run.until { run.page.current == note.id }
    }

    /** A pending link, the inbox draft, a finished attachment and a pending export survive recreation. */
    @Test fun stateAcrossRecreation() {
        val run = newRun()
        AppRun.notebook()
        val linked = EditorNotes.live().first { it.title == "读书笔记" }
        // Starting signed out with a deep link, then recreating before sign-in, checks that the
        // pending link survives until 登录.
        run.start("cando-os://o/${linked.id}", signedIn = false)
        run.scenario.recreate()
        run.until { draw(run); compose.onAllNodesWithText("登录").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("登录").performClick()
        run.until { draw(run); EditorPage.business()?.let(EditorPage::page)?.current == linked.id }

        sidebar(run, "日记")
        run.until { run.page.current == EditorNotes.daily(EditorNotes.today())?.id }
        compose.onNodeWithContentDescription("新建").performClick()
        run.until { "Inbox" in run.text() }
        compose.onNodeWithText("Inbox").performClick()
        run.idle()
        compose.onNode(hasSetTextAction()).performTextInput("路上想到的")
        compose.onNodeWithContentDescription("笔记菜单").performClick()
        run.until { "导出 Markdown" in run.text() }
        compose.onNodeWithText("导出 Markdown").performScrollTo().performClick()
        run.until { shadowOf(run.activity).peekNextStartedActivityForResult() != null }
        // The export request is captured here but only answered after the next recreation.
        val export = shadowOf(run.activity).nextStartedActivityForResult.intent
        // 70,000 bytes whose values cycle through the byte range (toByte wraps 128 to -128), so
        // the exact-content comparison covers every byte value.
        val bytes = ByteArray(70_000) { it.toByte() }
        // The page hands the shell a file named 报告.pdf, which then shows up as an attachment.
        assertTrue(EditorPage.download(run.web, "报告.pdf", bytes))
        run.until { "报告.pdf" in run.text() }

        // Recreating now tests the pending export, the Inbox draft and the attachment together.
        run.scenario.recreate()
        run.until { run.page.ready && "路上想到的" in run.text() && "报告.pdf" in run.text() }
        val exported = ByteArrayOutputStream()
        val saved = ByteArrayOutputStream()
        // Output streams are registered before the results are delivered, so the app's writes are
        // captured.
        shadowOf(run.app.contentResolver).registerOutputStream(Uri.parse("content://docs/today.md"), exported)
        shadowOf(run.app.contentResolver).registerOutputStream(Uri.parse("content://docs/report.pdf"), saved)
        // The old request is answered on the recreated activity; the exported text should contain
        // the daily note's sentence.
        shadowOf(run.activity).receiveResult(export, Activity.RESULT_OK, Intent().setData(Uri.parse("content://docs/today.md")))
        run.until { "今天读完了第三章" in exported.toString(Charsets.UTF_8) }
        compose.onNodeWithText("保存到手机").performClick()
        run.until { shadowOf(run.activity).peekNextStartedActivityForResult() != null }
        shadowOf(run.activity).receiveResult(shadowOf(run.activity).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().setData(Uri.parse("content://docs/report.pdf")))
        // Waiting for the full byte count before comparing avoids checking a partly written
        // stream.
        run.until { saved.size() == bytes.size }
        assertArrayEquals(bytes, saved.toByteArray())
    }
}
