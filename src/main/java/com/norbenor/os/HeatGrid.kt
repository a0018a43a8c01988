/*
 * Produces a grid of columns by 7 HeatCell values ending at the current week, with levels from a
 * WidgetHeatSnapshot up to its parsed date.
 */
package com.norbenor.os

import java.time.LocalDate

/**
 * Builds the widget heat grid: one column per week (Monday first), the last
 * column being the current week. Days after today are [HeatCell.Future], days
 * after the snapshot's date are [HeatCell.Unknown], and without a usable
 * snapshot every other day reads as level 0.
 */
object HeatGrid {
    fun cells(snapshot: WidgetHeatSnapshot?, today: LocalDate, columns: Int): List<List<HeatCell>> {
        if (columns <= 0) return emptyList()
        // dayOfWeek.value runs from 1 (Monday) to 7, so a Wednesday subtracts 2 days.
        val monday = today.minusDays((today.dayOfWeek.value - 1).toLong())
        // An unparsable date is handled like a missing snapshot.
        val last = snapshot?.let { runCatching { LocalDate.parse(it.date) }.getOrNull() }
        return List(columns) { col ->
            List(7) { row ->
                val date = monday.plusDays(((col - (columns - 1)) * 7 + row).toLong())
                when {
                    date > today -> HeatCell.Future
                    snapshot == null || last == null -> HeatCell.Level(0)
                    date > last -> HeatCell.Unknown
                    else -> HeatCell.Level(snapshot.level(date) ?: 0)
                }
            }
        }
    }
}
