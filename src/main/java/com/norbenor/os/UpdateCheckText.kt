/*
 * Builds the update panel's status wording. lines() recognises an "up to date" entry only by the
 * private suffix that latest() appends, so the two must share it. lastChecked formats a past
 * timestamp relative to the current local day.
 */
package com.norbenor.os

import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

/**
 * 更新面板的措辞。
 */
internal object UpdateCheckText {

    const val ALL_LATEST = "已经是最新版"
    /**
     * Used both to build latest() strings and to detect them in lines(); changing it keeps both
     * consistent.
     */
    private const val LATEST = "：已是最新"

    fun shellName(version: String) = "外壳 v$version"

    fun latest(name: String) = "$name$LATEST"

    fun failed(name: String) = "$name：没查成，请检查网络后再试"

    /** 两项都已是最新时合成一句，否则列出非空的各项。 */
    fun lines(shell: String, kernel: String): List<String> =
        if (shell.endsWith(LATEST) && kernel.endsWith(LATEST)) listOf(ALL_LATEST)
        else listOf(shell, kernel).filter { it.isNotEmpty() }

    /**
     * 上次检查的时间，当天只给钟点，其他日子带「月日」。没查过或时间在未来时返回空串。
     */
    fun lastChecked(at: Long, now: Long = System.currentTimeMillis(), zone: ZoneId = ZoneId.systemDefault()): String {
        // Zero or negative means never checked, and a future time gives an empty string.
        if (at <= 0 || at > now) return ""
        val then: ZonedDateTime = Instant.ofEpochMilli(at).atZone(zone)
        // Compares calendar dates in the given zone; 23:50 yesterday shows month and day, not 今天.
        return "上次检查：" + then.format(
            DateTimeFormatter.ofPattern(
                if (then.toLocalDate() == Instant.ofEpochMilli(now).atZone(zone).toLocalDate()) "'今天' HH:mm" else "M月d日 HH:mm",
            ),
        )
    }
}
