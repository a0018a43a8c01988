/*
 * Keeps a short, deduplicated history of runtime events with their elapsed times. It renders that
 * history, along with app, WebView and editor build details, as a plain-text key=value diagnostic
 * report. Call record as events happen; render reads the history without clearing it.
 */
package com.norbenor.os

import java.util.UUID

import kotlin.collections.ArrayDeque

internal class DiagnosticReport {
    /**
     * A fresh UUID per instance with dashes removed, so 32 hex characters.
     */
    val session: String = UUID.randomUUID().toString().filterNot { it == '-' }
    private val events = ArrayDeque<Pair<Long, RuntimeEvent>>()

    fun record(event: RuntimeEvent, elapsed: Long) {
        // An event equal to the last stored one is skipped, so A, A, B stores only A then B. The
        // front is trimmed to keep the 20 newest.
        if (events.lastOrNull()?.second != event) {
            events.addLast(elapsed to event)
            while (events.size > 20) events.removeFirst()
        }
    }

    fun render(
        version: String,
        code: Int,
        api: Int,
        webView: String,
        build: EditorBuild,
        ready: Boolean,
        recovering: Boolean
    ): String {
        return buildString {
            appendLine("cando-os Android 诊断信息")
            appendLine("app_version=$version+$code")
            appendLine("android_api=$api")
            // Long WebView strings are cut to 80 characters.
            appendLine("webview_version=${webView.take(80)}")
            appendLine("app_session=$session")
            appendLine("fe_commit=${build.commit}")
            appendLine("fe_bundle_sha256=${build.hash}")
            // A null dirty flag prints as unknown.
            appendLine("fe_uncommitted=${build.dirty ?: "unknown"}")
            appendLine("editor_ready=$ready")
            appendLine("editor_recovering=$recovering")
            appendLine("native_sentry=${AndroidRun.nativeSentry}")
            appendLine("recent_runtime_events:")
            events.forEach { (at, event) -> appendLine("${at}ms ${event.name}") }
        }
    }
}
