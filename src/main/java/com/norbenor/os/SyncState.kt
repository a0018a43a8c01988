/*
 * Turns a sync status JSON object into what the UI shows. parse reads kind, counts, timestamp and
 * an optional SyncView. presentation uses that view when present, mapping its names through
 * SyncLook. Otherwise it builds icon, tone, title and detail locally from kind and the counts.
 * Unknown kinds fall to the generic checking title with empty detail.
 */
package com.norbenor.os

import java.time.ZoneId
import org.json.JSONObject

// 这些存储故障按问题状态显示。
private val problemKinds = setOf("saveError", "notSaving", "uploadError")

data class SyncState(
    val kind: String,
    val pending: Int,
    // 云端拒绝的处数，和 pending 分开计。
    val rejected: Int,
    // 同步过就有，否则这一行不出。
    val lastSyncedAt: Long?,
    // 算好的表现。缺失时退回本文件的判定，见 SyncLook.legacyIcon。
    val view: SyncView? = null,
) {
    // Locally the tone is DANGER only for these kinds and NORMAL otherwise, so WARN can only come
    // from a SyncView.
    val problem: Boolean get() = kind in problemKinds

    // Example: offline with pending 3 puts the count in the title, while offline with pending 0
    // gives just the offline title.
    val title: String get() = when (kind) {
        "syncing" -> "正在同步"
        "offline" -> if (pending > 0) "离线，${pending} 处等待上传" else "离线"
        "saving" -> "正在保存"
        "synced" -> "已同步"
        "pending" -> "${pending} 处等待上传"
        "saveError" -> "没有保存成功"
        "uploadError" -> "${pending} 处没传上去"
        "notSaving" -> "这次的改动不会保存"
        else -> "正在确认同步状态"
    }

    val detail: String get() = when (kind) {
        "syncing" -> "正在和云端同步。"
        "offline" -> if (pending > 0) {
            "已存在手机上，联网后自动上传。在这之前不要退出登录。"
        } else {
            "联网后自动同步。"
        }
        "saving" -> "正在写进手机。"
        "synced" -> "改动都已传到云端。"
        "pending" -> "已存在手机上，正在传到云端。"
        "saveError" -> "刚才的改动没写进手机，先不要关 App，保留好内容。"
        "uploadError" -> "已存在手机上，会自动重试。一直这样的话，看看是不是要重新登录。"
        "notSaving" -> "手机上的库没打开。请重新打开 App，这期间写的内容不会留下。"
        else -> ""
    }

    // 时钟注进来就能稳测。生产路径不传。
    fun presentation(
        now: Long = System.currentTimeMillis(),
        zone: ZoneId = ShellTimeZone.zone,
    ): SyncPresentation = view?.let {
        // The view wins outright: its texts are used as given, and kind, counts and lastSyncedAt
        // are ignored. In the fallback, lastSynced appears only if relativeTime returns non-empty
        // text, and rejected only when the count is above zero.
        SyncPresentation(
            icon = SyncLook.icon(it.icon),
            tone = SyncLook.tone(it.tone),
            title = it.title, detail = it.detail,
            lastSynced = it.lastSynced, rejected = it.rejected,
        )
    } ?: SyncPresentation(
        // 没带 view 时按 kind 在本地判定。
        icon = SyncLook.legacyIcon(kind),
        tone = if (problem) SyncTone.DANGER else SyncTone.NORMAL,
        title = title,
        detail = detail,
        lastSynced = lastSyncedAt?.let { relativeTime(it, now, zone).takeIf { t -> t.isNotEmpty() } }
            ?.let { "上次同步：$it" },
        rejected = if (rejected > 0) {
            "有 $rejected 处改动被云端拒绝，到电脑上处理。"
        } else null,
    )

    companion object {
        // 读不出或 kind 为空就 null。
        fun parse(value: JSONObject?): SyncState? {
            if (value == null) return null
            // optString gives an empty string for a missing key, so an absent or blank kind leaves
            // through the ifBlank early return.
            val kind = value.optString("kind").ifBlank { return null }
            // Missing counts read as 0. isNull is true for both a missing key and JSON null, so
            // either gives a null timestamp. A bad view only leaves view null and does not reject
            // the state.
            return SyncState(
                kind = kind,
                pending = value.optInt("pending"),
                rejected = value.optInt("rejected"),
                lastSyncedAt = if (value.isNull("lastSyncedAt")) null
                    else value.optLong("lastSyncedAt"),
                view = SyncView.parse(value.opt("view")),
            )
        }
    }
}
