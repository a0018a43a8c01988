/*
 * Lays out the days of the calendar strip: the Monday-to-Sunday week of a date, or the whole weeks
 * that cover its month.
 */
package com.norbenor.os

import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters

object CalendarGrid {
    data class Day(val date: LocalDate)

    fun week(date: LocalDate): List<Day> = days(monday(date), 7)

    /** From the Monday on or before the 1st to the Sunday on or after the month's last day. */
    fun month(date: LocalDate): List<Day> {
        val start = monday(date.withDayOfMonth(1))
        val end = date.with(TemporalAdjusters.lastDayOfMonth())
            .with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY))
        return days(start, (end.toEpochDay() - start.toEpochDay() + 1).toInt())
    }

    private fun monday(date: LocalDate) = date.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

    private fun days(start: LocalDate, count: Int) = List(count) { Day(start.plusDays(it.toLong())) }
}
