/*
 * Turns a JSON object into a snapshot of daily iterated and created counts measured against a
 * goal, laid out as a grid of week columns of day cells with one month label per column. Only of
 * builds it, and it returns null instead of a partial snapshot when the date, the column array,
 * any week or any cell is malformed. The counts and the met, monthMet and streak fields fall back
 * to zero or false when missing. cellLabel later formats a single cell against the snapshot's goal
 * for display.
 */
package com.norbenor.os

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

data class NativeWengu(
    val date: LocalDate,
    val goal: WenguCount,
    val today: WenguCount,
    val met: Boolean,
    val monthMet: Int,
    val streak: Int,
    val week: WenguCount,
    val columns: List<List<WenguCell>>,
    val months: List<String>
) {
    /**
     * Builds the text for one cell from its date and its counts shown against the goal.
     * dayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting one indexes the
     * seven-character weekday string; Wednesday, for example, gives index 2.
     */
    fun cellLabel(cell: WenguCell): String =
        "${cell.day.monthValue}月${cell.day.dayOfMonth}日 周${"一二三四五六日"[cell.day.dayOfWeek.value - 1]}，" +
            "迭代 ${cell.count.iterated}/${goal.iterated}，新建 ${cell.count.created}/${goal.created}"

    companion object {
        /**
         * A missing object yields zero counts, and a missing key inside a present object also
         * reads as 0 through optInt.
         */
        private fun count(value: JSONObject?): WenguCount =
            value?.let { WenguCount(it.optInt("iterated"), it.optInt("created")) } ?: WenguCount(0, 0)

        internal fun monthLabel(month: String?): String {
            // Treats the literal text "null" the same as a missing value, because a JSON null can
            // come through as that string.
            val value = month?.takeUnless { it == "null" } ?: return ""
            // Only the last two characters are read. A value ending in "03" gives 3 plus the month
            // suffix, and a tail that is not numeric gives an empty label.
            return value.takeLast(2).toIntOrNull()?.toString()?.plus("月") ?: ""
        }

        fun of(value: JSONObject): NativeWengu? {
            // LocalDate.parse accepts only ISO dates, so a missing or malformed date rejects the
            // whole snapshot.
            val date = runCatching { LocalDate.parse(value.optString("date")) }.getOrNull() ?: return null
            val array = value.optJSONArray("columns") ?: return null
            val columns = buildList {
                for (index in 0 until array.length()) {
                    // buildList is inline, so this return exits of itself and a single non-array
                    // week discards everything.
                    val week = array.optJSONArray(index) ?: return null
                    add(buildList {
                        for (day in 0 until week.length()) {
                            val cell = week.optJSONObject(day) ?: return null
                            val cellDay = runCatching { LocalDate.parse(cell.optString("day")) }.getOrNull() ?: return null
                            // The level is clamped to 0..3, so out-of-range values from the JSON
                            // become the nearest bound.
                            add(WenguCell(cellDay, count(cell.optJSONObject("count")), cell.optInt("level").coerceIn(0, 3), cell.optBoolean("future")))
                        }
                    })
                }
            }
            // An empty column array is rejected, so a built snapshot always has at least one week.
            if (columns.isEmpty()) return null
            val months = value.optJSONArray("months")
            // The months list is sized to match columns rather than the JSON array. Any missing,
            // null or short entry becomes an empty label, which keeps the two lists the same
            // length.
            return NativeWengu(
                date,
                count(value.optJSONObject("goal")),
                count(value.optJSONObject("today")),
                value.optBoolean("met"),
                value.optInt("monthMet"),
                value.optInt("streak"),
                count(value.optJSONObject("week")),
                columns,
                List(columns.size) { index -> monthLabel(if (months != null && !months.isNull(index)) months.optString(index) else null) }
            )
        }
    }
}
