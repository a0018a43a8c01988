/*
 * Turns a JSON object into a snapshot of daily iterated and created counts measured against a
 * goal, laid out as a grid of week columns of day cells with one month label per column. Only of
 * builds it, and it returns null instead of a partial snapshot when the date, the column array,
 * any week or any cell is malformed. The counts and the met, monthMet and streak fields fall back
 * to zero or false when missing. cellLabel later formats a single cell against the snapshot's goal
 * for display.
 */
package com.norbenor.os

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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

/*
 * Renders a progress dashboard from a NativeWengu snapshot: a title, four stat tiles, a grid of
 * day cells shaded by activity level, month labels and a weekly total. WenguHeatmap holds no
 * state; it reads every value from the snapshot, calls the private WenguStat once per tile and
 * passes a tapped cell's date to the caller through pick.
 */

/**
 * Wengu 视图：标题行 + 4 项数据面板 + 活动热力图 + 月份标签 + 本周汇总。
 *
 * 每格按 [WenguCell.level] 取色阶，今日格以细描边标出，未来日只占位。
 * 点格调用 [pick] 跳到当天日记；标题右侧的 check 图标给出"今天是否达标"。
 */
@Composable
fun WenguHeatmap(data: NativeWengu, pick: (LocalDate) -> Unit) {
    // Resolved once and passed to every WenguColors lookup, so the icon and all cells follow the
    // same light or dark choice.
    val dark = shellIsDark()
    // The outline marks the cell equal to the snapshot's own date, not the device clock, so it
    // agrees with the counts above.
    val today = data.date
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    // One gap spaces grid columns, cells and month slots; labels stay over their columns only
    // while all three share it.
    val GAP = 3.dp
    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 20.dp, end = 20.dp, bottom = 14.dp),
    ) {
        // —— 标题（达标日右侧带 check）——
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "温故 heatmap", fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelLarge, modifier = Modifier.weight(1f),
            )
            // When met is false nothing is drawn and the title, weighted 1f, fills the row.
            if (data.met) MsIcon(R.drawable.ms_check, "今天达标", Modifier.size(18.dp), WenguColors.check(dark))
        }
        // —— 4 项数据面板 ——
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The tail carries the daily goal after a slash, so the tile shows for example 2
            // large, then /3 small and grey.
            WenguStat(data.today.iterated.toString(), "/${data.goal.iterated}", "今天迭代")
            WenguStat(data.today.created.toString(), "/${data.goal.created}", "今天新建")
            WenguStat(data.monthMet.toString(), " 天", "本月达标")
            WenguStat(data.streak.toString(), " 天", "连击")
        }

        // —— 热力图：每列一组格子，列等宽，格为正方形 ——
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(GAP)) {
            // Columns get weight 1f and cells aspect ratio 1, so at 300dp wide with 20 columns the
            // gaps take 19 × 3 = 57dp and each cell is 243 / 20 = 12.15dp square.
            for (col in data.columns) {
                Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(GAP)) {
                    for (c in col) {
                        // One shape serves clip and border, so the today outline follows the
                        // rounded corners.
                        val shape = RoundedCornerShape(4.dp)
                        if (c.future) {
                            // 未来日：等占位，对齐网格、不可点
                            Spacer(Modifier.fillMaxWidth().aspectRatio(1f))
                            // A future day gets no colour, click action or label, yet its Spacer
                            // keeps the column's height.
                            continue
                        }
                        // Clip precedes background so the level colour is cut to the rounded
                        // shape; screen readers get only the text from cellLabel.
                        Box(
                            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                                .clip(shape)
                                .background(WenguColors.level(c.level, dark))
                                .then(
                                    if (c.day == today) Modifier.border(1.5.dp, MaterialTheme.colorScheme.onSurface, shape) else Modifier,
                                ).clickable(onClickLabel = "去这一天的日记") { pick(c.day) }.clearAndSetSemantics { contentDescription = data.cellLabel(c) },
                        )
                    }
                }
            }
        }
        // —— 月份标签（等宽 Row，与热力图列对齐；不进语义树）——
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 5.dp).clearAndSetSemantics {},
            horizontalArrangement = Arrangement.spacedBy(GAP),
            verticalAlignment = Alignment.Top
        ) {
            // Each entry fills one equal-width slot like a heatmap column, and an empty string
            // leaves it blank, so labels line up only when months has one entry per column.
            for (s in data.months) {
                // The fixed height matches the 14.sp line height, so the row keeps its height even
                // when every slot is empty.
                Box(modifier = Modifier.weight(1f).height(14.dp), contentAlignment = Alignment.TopStart) {
                    if (s.isNotEmpty()) {
                        // 不受列宽约束，让月份文字横向完整显示
                        Text(
                            s, color = dim,
                            fontSize = 10.sp, lineHeight = 14.sp,
                            softWrap = false, maxLines = 1,
                            modifier = Modifier.wrapContentWidth(Alignment.Start, unbounded = true),
                        )
                    }
                }
            }
        }
        // Weekly targets are seven times the daily goals: goal.iterated 3 and week.iterated 10
        // read as 迭代 10/21.
        Text(
            "本周 迭代 ${data.week.iterated}/${data.goal.iterated * 7} · 新建 ${data.week.created}/${data.goal.created * 7}",
            style = MaterialTheme.typography.labelSmall, color = dim,
            modifier = Modifier.padding(top = 4.dp)
        )
    }
}

/**
 * 数据面板单项：数值（大号半粗）+ 单位（灰色小字），下方一行灰色标签；
 * 整项合并为一个语义节点，读作"标签 数值单位"。
 */
@Composable
private fun RowScope.WenguStat(number: String, tail: String, label: String) {
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier.weight(1f).clearAndSetSemantics {
            // Joins label, number and tail, for example 今天迭代 2/3 or 本月达标 12 天.
            contentDescription = "$label $number$tail"
        },
    ) {
        // Number and tail share one unwrapped Text so they never split; only the label below is
        // ellipsized on a narrow tile.
        Text(
            buildAnnotatedString {
                withStyle(SpanStyle(fontSize = 20.sp, fontWeight = FontWeight.SemiBold)) {
                    append(number)
                }
                withStyle(SpanStyle(color = dim, fontWeight = FontWeight.Medium, fontSize = 11.sp)) {
                    append(tail)
                }
            },
            softWrap = false, maxLines = 1,
        )
        Text(
            label, style = MaterialTheme.typography.labelSmall,
            color = dim, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}
