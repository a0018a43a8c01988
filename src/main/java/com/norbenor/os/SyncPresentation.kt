/*
 * Carries the finished sync display: an icon id, a tone, title and detail text, plus last-synced
 * and rejected lines that are null when absent.
 */
package com.norbenor.os

data class SyncPresentation(
    val icon: Int,
    val tone: SyncTone,
    val title: String,
    val detail: String,
    // 次要时间，"上次同步：刚刚"；没有就省掉这一行。
    val lastSynced: String?,
    // 被云端拒绝的改动说明；没有就省掉。
    val rejected: String?,
) {
    // 压成一行：非正常状态且有说明时，把说明接在标题后面。
    val statusLine: String
        get() = if (tone == SyncTone.NORMAL || detail.isEmpty()) title else "$title：$detail"
}
