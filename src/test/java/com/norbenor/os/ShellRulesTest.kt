package com.norbenor.os

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import java.time.LocalDate
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The rules the renderer recovery, heat widget and time zone rest on: heat snapshot, grid, layout and store, recovery budget, bridge replies, shell zone. */
@RunWith(RobolectricTestRunner::class)
class ShellRulesTest {
    private val app: Context = ApplicationProvider.getApplicationContext()

    private fun snapshot(levels: String, date: String = "2026-12-16", extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("date", date).put("start", "2026-12-14").put("levels", levels).apply(extra)

    /** Snapshots with bad dates or levels are refused; levels read by day offset; grid weeks end today; the layout fits. */
    @Test fun heatGridAndLayout() {
        assertEquals(listOf(null, null, null), listOf(snapshot("124"), snapshot("12", "16.12.2026"), "12").map(WidgetHeatSnapshot::parse))
        val heat = WidgetHeatSnapshot.parse(snapshot("31") { put("timeZone", " ") })!!
        assertNull(heat.timeZone)
        assertEquals(listOf(null, 3, 1, null, null), (13..17).map { heat.level(LocalDate.of(2026, 12, it)) })
        val grid = HeatGrid.cells(heat, LocalDate.of(2026, 12, 18), 2)
        assertEquals(listOf(HeatCell.Level(3), HeatCell.Level(1), HeatCell.Level(0), HeatCell.Unknown, HeatCell.Unknown, HeatCell.Future, HeatCell.Future), grid[1])
        assertEquals(List(7) { HeatCell.Level(0) }, grid[0])
        assertEquals(List(5) { HeatCell.Level(0) } + List(2) { HeatCell.Future }, HeatGrid.cells(null, LocalDate.of(2026, 12, 18), 1).single())
        val fit = HeatLayout.of(250f, 110f, 14f, 3f, 40f)
        assertEquals(listOf(9f, 18, 14f, 2f, 26f), listOf(fit.cell, fit.columns, fit.top, fit.inner, fit.outer))
        val tiny = HeatLayout.of(10f, 10f, 14f, 3f, 0f)
        assertEquals(listOf(4f, 1), listOf(tiny.cell, tiny.columns))
    }

    /** The store reads a missing or broken file as None, lets signedOut win, and skips an unchanged write. */
    @Test fun widgetHeatStore() {
        val file = File(app.cacheDir, "heat/widget-heat.json")
        val store = WidgetHeatStore(file)
        assertEquals(WidgetHeatState.None, store.read())
        file.parentFile!!.mkdirs(); file.writeText("{\"snapshot\":")
        assertEquals(WidgetHeatState.None, store.read())
        val data = WidgetHeatState.Data(WidgetHeatSnapshot.parse(snapshot("21") { put("timeZone", "Asia/Shanghai") })!!)
        assertTrue(store.write(data))
        assertFalse(store.write(data))
        assertEquals(data, store.read())
        file.writeText(JSONObject().put("signedOut", true).put("snapshot", snapshot("3")).toString())
        assertEquals(WidgetHeatState.SignedOut, store.read())
    }

    /** One automatic rebuild per minute; a refused one does not push the window on. */
    @Test fun recoveryBudget() {
        val budget = RecoveryBudget()
        assertEquals(listOf(true, false, true), listOf(1_000L, 60_999L, 61_000L).map(budget::allowAutomatic))
    }

    /** A call off the app fails at once, a reply settles once, a silent page times out after 20 s, a rebuilt page fails the rest. */
    @Test fun bridgeRepliesAndTimeouts() {
        val results = mutableListOf<String>()
        val record = { result: Result<Any?> -> results += result.fold({ "ok:$it" }, { "fail:${it.message}" }); Unit }
        ShellBridge(WebView(app)).call("me", done = record)
        val view = WebView(app).apply { loadUrl(WebPolicy.APP) }
        val bridge = ShellBridge(view)
        bridge.call("me", done = record)
        val answered = Regex("[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}").find(shadowOf(view).lastEvaluatedJavascript)!!.value
        bridge.call("notes", done = record)
        bridge.receive(JSONObject().put("id", answered).put("ok", true).put("value", JSONObject.NULL))
        bridge.receive(JSONObject().put("id", answered).put("ok", false))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20))
        bridge.call("tags", done = record)
        bridge.invalidate()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21))
        assertEquals(listOf("fail:编辑器未就绪", "ok:null", "fail:网页响应超时，结果尚未确认", "fail:页面已重建，旧操作结果不再有效"), results)
        assertThrows(IllegalStateException::class.java) { PendingReplies<Int>().apply { add("a", 1); add("a", 2) } }
    }

    /** An unknown or blank zone clears the shell zone to the device zone; clearing again is no change. */
    @Test fun shellTimeZone() {
        ShellTimeZone.set("Asia/Shanghai")
        assertTrue(ShellTimeZone.set("Mars/Olympus"))
        assertEquals(listOf(null, ZoneId.systemDefault(), LocalDate.now()), listOf(ShellTimeZone.id, ShellTimeZone.zone, ShellTimeZone.today()))
        assertFalse(ShellTimeZone.set("  "))
        assertEquals(ZoneId.systemDefault(), ShellTimeZone.resolve("Nowhere/City"))
    }
}
