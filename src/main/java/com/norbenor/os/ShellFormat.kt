/*
 * Formats epoch-millisecond timestamps as short Chinese relative-time labels and joins a row's tag
 * with that label into a list subtitle.
 */
package com.norbenor.os

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

import org.json.JSONObject

// 移动端用户可见的相对时间格式化与列表名称下副标题。

internal fun JSONObject.text(key: String): String? = if (isNull(key)) null else (opt(key) as? String)?.takeIf { it.isNotBlank() }

/**
 * 相对时间（毫秒时间戳 → 文案），默认用 [ShellTimeZone.zone]。
 * < 60s「刚刚」、< 1h「N 分钟前」、< 1d「N 小时前」、< 1 周「N 天前」、其余「M月d日」（同年）/「yyyy年M月d日」（跨年）；0/负 → 空串。
 * [now] / [zone] 可注入。
 */
fun relativeTime(millis: Long, now: Long = System.currentTimeMillis(), zone: ZoneId = ShellTimeZone.zone): String {
    if (millis <= 0) return ""
    // Integer division floors each bucket: 90 s gives "1 分钟前" and 7,200 s gives "2 小时前"; a
    // timestamp later than now gives a negative count and so "刚刚".
    val seconds = (now - millis) / 1000
    return when {
        seconds < 60 -> "刚刚"
        seconds < 3600 -> "${seconds / 60} 分钟前"
        seconds < 86_400 -> "${seconds / 3600} 小时前"
        seconds < 86_400 * 7 -> "${seconds / 86_400} 天前"
        else -> {
            // Both dates use one zone, so the year check matches the date that is shown.
            val date = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()
            val today = Instant.ofEpochMilli(now).atZone(zone).toLocalDate()
            if (date.year == today.year) "${date.monthValue}月${date.dayOfMonth}日"
            else "${date.year}年${date.monthValue}月${date.dayOfMonth}日"
        }
    }
}

/** 笔记列表名称下副标题：`#标签 · 相对时间`（缺哪项省哪项）。 */
fun noteSubtitle(row: NativeRow): String {
    val tag = row.tag.takeIf { it.isNotBlank() }?.let { "#$it" }
    val time = relativeTime(row.updatedAt).takeIf { it.isNotBlank() }
    // Empty parts are dropped, so " · " appears only when both a tag and a time exist.
    return listOfNotNull(tag, time).joinToString(" · ")
}
