/*
 * Tests NativeNavigation with no UI. Its constructor takes a callback for outgoing requests, which
 * the test records as Call objects and answers later by hand. Replies can therefore be delivered
 * in any order, to check paging, merging and the dropping of stale replies.
 */
package com.norbenor.os

import java.time.LocalDate
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The journal and notes list rules: notes paging and merging, replies a newer request superseded, the month strip's range. */
@RunWith(RobolectricTestRunner::class)
class NavigationRulesTest {
    /**
     * One recorded request: its name, its arguments, and the completion the test calls with a
     * reply.
     */
    private class Call(val name: String, val args: JSONObject, val done: (Result<Any?>) -> Unit)

    /** Pages ask for the right slice and merge without repeats; late list and week replies are dropped. */
    @Test fun pagingAndStaleReplies() {
        val calls = mutableListOf<Call>()
        val nav = NativeNavigation { name, args, done -> calls += Call(name, args, done) }
        fun last(name: String) = calls.last { it.name == name }
        fun slice(call: Call) = listOf(call.args.getInt("offset"), call.args.getInt("limit"))
        val ids = List(60) { UUID(0, it + 1L).toString() }
        fun page(from: Int, to: Int) = Result.success<Any?>(JSONObject().put("total", ids.size)
            .put("rows", JSONArray(ids.subList(from, to).map { JSONObject().put("id", it).put("title", it) })))

        /**
         * The first notes request is kept aside. Changing the sort sends a newer one, and the
         * older reply, delivered afterwards, must be ignored.
         */
        nav.selectTab(1)
        val late = last("notes")
        nav.updateSort("title")
        last("notes").done(page(0, 50))
        late.done(page(50, 60))
        assertEquals(ids.take(50), nav.rows.map { it.id })
        nav.reload(more = true)
        /**
         * After a first page of 50, loading more asks for offset 50 and limit 50.
         */
        assertEquals(listOf(50, 50), slice(last("notes")))
        /**
         * The reply repeats rows 45 to 49. Merging keeps 60 distinct ids in order, and with the
         * total reached there are no more pages.
         */
        last("notes").done(page(45, 60))
        assertEquals(ids, nav.rows.map { it.id })
        assertFalse(nav.canMore)
        nav.reload()
        /**
         * A plain reload starts at offset 0 and asks for the 60 rows now held.
         */
        assertEquals(listOf(0, 60), slice(last("notes")))

        val monday = LocalDate.of(2026, 3, 2)
        nav.openDay(monday)
        val lateWeek = last("week")
        nav.openDay(monday.plusWeeks(1))
        last("week").done(Result.success("第 11 周"))
        /**
         * The earlier day's week reply arrives last and is dropped.
         */
        lateWeek.done(Result.success("第 10 周"))
        assertEquals("第 11 周", nav.weekLabel)
        nav.toggleCalendar()
        /**
         * The expected bounds are the Monday before the month's first day and the Sunday after its
         * last, six whole weeks here.
         */
        assertEquals(listOf("2026-02-23", "2026-04-05"), last("calendar").args.let { listOf(it.getString("from"), it.getString("to")) })
    }
}
