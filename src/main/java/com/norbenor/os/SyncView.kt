/*
 * Holds sync texts computed elsewhere, with tone and icon kept as names. Only title is required;
 * missing detail, tone and icon become empty strings.
 */
package com.norbenor.os

import org.json.JSONObject

// 字段留成字符串，由 SyncLook 换成图标和色调。
data class SyncView(
    val title: String,
    val detail: String,
    val tone: String,
    val icon: String,
    val lastSynced: String?,
    val rejected: String?,
) {
    companion object {
        // 不是对象或没有标题就 null，调用方退回本地判定。
        fun parse(value: Any?): SyncView? {
            // A non-object returns null here. A null title returns from inside the constructor
            // arguments, so no partial SyncView is built.
            val o = value as? JSONObject ?: return null
            return SyncView(
                title = o.text("title") ?: return null,
                detail = o.text("detail").orEmpty(),
                tone = o.text("tone").orEmpty(),
                icon = o.text("icon").orEmpty(),
                lastSynced = o.text("lastSynced"),
                rejected = o.text("rejected"),
            )
        }
    }
}
