/*
 * Parses a JSON object into an immutable heat snapshot and answers per-day lookups from it. parse
 * checks the string fields, and level maps a date to one character of levels by its day offset
 * from start.
 */
package com.norbenor.os

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.ChronoUnit

import org.json.JSONObject

/** Per-day heat levels (0..3) from `start` through `date`, one digit per day. */
data class WidgetHeatSnapshot(
    val date: String,
    val start: String,
    val levels: String,
    val timeZone: String? = null,
) {
    val zone: ZoneId get() = ShellTimeZone.resolve(timeZone)

    fun level(day: LocalDate): Int? {
        val first = runCatching { LocalDate.parse(start) }.getOrNull() ?: return null
        val last = runCatching { LocalDate.parse(date) }.getOrNull() ?: return null
        if (day < first || day > last) return null
        // The offset is the number of days since start, so the day three days after start reads
        // levels[3]. A shorter string or a non-digit gives null, and digits are clamped to 0..3.
        return levels.getOrNull(ChronoUnit.DAYS.between(first, day).toInt())?.digitToIntOrNull()?.coerceIn(0, 3)
    }

    companion object {
        fun parse(value: Any?): WidgetHeatSnapshot? {
            val item = value as? JSONObject ?: return null
            val date = item.optString("date")
            val start = item.optString("start")
            val levels = item.optString("levels")
            if (!date.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
            if (!start.matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) return null
            // Only the digits 0..3 are accepted, and an empty levels string passes.
            if (!levels.matches(Regex("[0-3]*"))) return null
            return WidgetHeatSnapshot(
                date = date,
                start = start,
                levels = levels,
                timeZone = item.optString("timeZone").takeIf { !item.isNull("timeZone") && it.isNotBlank() },
            )
        }
    }
}
