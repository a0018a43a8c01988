/*
 * The journal's calendar strip: the viewed week, or the whole month when expanded, with the days
 * that have an entry marked, today outlined and the viewed day filled. A tap opens that day.
 */
package com.norbenor.os

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Everything shown is read from nav on each composition, so calling nav.toggleCalendar or
 * nav.openDay is the only way a tap changes the strip; the next composition rebuilds the day list
 * from nav.day and nav.calendarExpanded.
 */
@Composable
internal fun CalendarStrip(nav: NativeNavigation) {
    // Week mode always gives 7 days; month mode gives whole Monday-to-Sunday weeks. For example, a
    // 31-day month whose 1st is a Wednesday starts two days earlier on a Monday and ends on the
    // Sunday two days after the 31st: 2 + 31 + 2 = 35 days, or five rows.
    val days = (if (nav.calendarExpanded) CalendarGrid.month(nav.day) else CalendarGrid.week(nav.day)).map { it.date }
    // One muted colour is shared by the title, the weekday header and the days outside the viewed
    // month.
    val dim = MaterialTheme.colorScheme.onSurfaceVariant
    Column(Modifier.fillMaxWidth().padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank nav.weekLabel is dropped before joining, so the title shows just the year
            // and month with no trailing " · ".
            Text(
                listOf("${nav.day.year}年${nav.day.monthValue}月", nav.weekLabel).filter { it.isNotBlank() }.joinToString(" · "),
                Modifier.weight(1f).padding(start = 4.dp),
                color = dim,
                style = MaterialTheme.typography.labelLarge
            )
            // The icon and the spoken label both follow calendarExpanded, so they always describe
            // what the next tap will do.
            ShellIconButton(
                if (nav.calendarExpanded) R.drawable.ms_expand_less else R.drawable.ms_expand_more,
                if (nav.calendarExpanded) "收起月历" else "展开月历"
            ) { nav.toggleCalendar() }
        }
        // Consecutive days cut into rows of seven keep one weekday per column, so the header is
        // read off the first row.
        Row {
            days.take(7).forEach {
                // DayOfWeek.value runs from 1 for Monday to 7 for Sunday, so subtracting 1 indexes
                // the seven-character string in Monday-first order.
                Text(
                    "一二三四五六日"[it.dayOfWeek.value - 1].toString(),
                    Modifier.weight(1f),
                    color = dim,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Each chunk becomes one Row, and every cell in it takes an equal weight.
        days.chunked(7).forEach { week ->
            Row(Modifier.padding(vertical = 2.dp)) {
                week.forEach { date ->
                    val selected = date == nav.day
                    // The cell is clipped before clickable so the ripple stays inside the circle.
                    // Any cell can be opened, including days from the neighbouring months.
                    Column(
                        Modifier.weight(1f).clip(CircleShape).clickable(onClickLabel = "去这一天的日记") { nav.openDay(date) },
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The viewed day is filled. Today gets only an outline, and only when it
                        // is not also the viewed day, so a filled circle is never ringed as well.
                        Box(
                            Modifier
                                .size(34.dp)
                                .background(if (selected) MaterialTheme.colorScheme.primary else Color.Transparent, CircleShape)
                                .then(
                                    if (date == nav.today && !selected) Modifier.border(1.dp, MaterialTheme.colorScheme.primary, CircleShape) else Modifier
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            Text(
                                date.dayOfMonth.toString(),
                                color = when {
                                    // Selected text uses onPrimary so it stays readable on the
                                    // filled circle.
                                    selected -> MaterialTheme.colorScheme.onPrimary
                                    // Only the month is compared, so leading and trailing days
                                    // from the adjacent months are dimmed to half alpha. This also
                                    // holds across a year boundary, because December and January
                                    // are different Month values.
                                    date.month != nav.day.month -> dim.copy(alpha = 0.5f)
                                    else -> MaterialTheme.colorScheme.onSurface
                                },
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                        // written holds the server's date strings, so the ISO form is looked up.
                        Box(
                            Modifier.padding(vertical = 2.dp).size(4.dp).background(
                                if (date.toString() in nav.written) MaterialTheme.colorScheme.primary else Color.Transparent,
                                CircleShape
                            )
                        )
                    }
                }
                // A chunk shorter than seven is padded with empty weighted cells, so its days stay
                // under the right weekday columns.
                repeat(7 - week.size) { Spacer(Modifier.weight(1f)) }
            }
        }
        // A small gap is added below the last row of days.
        Spacer(Modifier.height(4.dp))
    }
}
