/*
 * Maps sync status keys to drawable resources and label tones, and keeps a separate icon table for
 * legacy status kinds. Every lookup falls back to a default instead of failing.
 */
package com.norbenor.os

/**
 * The icon and tone tables are independent: tone matches only "warn" and "danger", so glyph keys
 * such as "error" give NORMAL.
 */
object SyncLook {
    /** The glyph for a phase key; unknown keys get the sync glyph. */
    fun icon(name: String): Int = when (name) {
        "synced" -> R.drawable.ms_cloud_done
        "busy" -> R.drawable.ms_cloud_sync
        "upload" -> R.drawable.ms_cloud_upload
        "offline" -> R.drawable.ms_cloud_off
        "alert" -> R.drawable.ms_cloud_alert
        "login" -> R.drawable.ms_login
        "error" -> R.drawable.ms_error
        else -> R.drawable.ms_cloud_sync
    }

    /** Label weight for a phase key. */
    fun tone(name: String): SyncTone = when (name) {
        "warn" -> SyncTone.WARN
        "danger" -> SyncTone.DANGER
        else -> SyncTone.NORMAL
    }

    /** The glyph for a legacy status kind; unknown kinds get the sync glyph. */
    fun legacyIcon(kind: String): Int = when (kind) {
        "offline" -> R.drawable.ms_cloud_off
        "synced" -> R.drawable.ms_cloud_done
        "pending" -> R.drawable.ms_cloud_upload
        "saveError", "uploadError", "notSaving" -> R.drawable.ms_error
        else -> R.drawable.ms_cloud_sync
    }

    /** The warning color — #FBBF24 dark / #B45309 light. */
    fun warnHex(dark: Boolean): String = if (dark) "#FBBF24" else "#B45309"
}
