/*
 * Handles PackageInstaller session results: a request for user confirmation launches the
 * installer's own intent, success stays silent, and every other outcome reaches ApkUpdate.onFailed
 * as a short message, which is dropped when no handler is set.
 */
package com.norbenor.os

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

/**
 * Receives PackageInstaller session results and reports problems through [ApkUpdate.onFailed].
 */
class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != ApkUpdate.ACTION_RESULT) return
        // A missing status extra counts as STATUS_FAILURE, so it falls through to the generic
        // failure message.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            // The installer needs the user to confirm: launch its confirmation activity.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                if (confirm != null) {
                    // NEW_TASK is added because a receiver context has no activity task to start
                    // into.
                    runCatching { context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                        .onFailure { ApkUpdate.onFailed?.invoke("没能打开系统安装界面") }
                } else {
                    ApkUpdate.onFailed?.invoke("没能打开系统安装界面")
                }
            }
            // Installed; nothing to report.
            PackageInstaller.STATUS_SUCCESS -> Unit
            PackageInstaller.STATUS_FAILURE_ABORTED -> ApkUpdate.onFailed?.invoke("已取消安装")
            else -> ApkUpdate.onFailed?.invoke(
                "安装没完成（$status）" +
                    intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)?.take(120)?.let { "：$it" }.orEmpty(),
            )
        }
    }
}
