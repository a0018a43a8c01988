/*
 * Sets up the app's main screen and wires native helpers to a web-based editor held in `business`.
 * `onCreate` first tags Sentry with update metadata and reads stored preferences. It then restores
 * state from the saved bundle (pending link, today flag, attachment download, quick-create draft,
 * export flag), or reads the launch intent on a fresh start. Next it checks required WebView
 * features and builds the editor, and finally sets Compose content. The lambdas given to
 * `NativeCreate` and `AttachmentDownloads` read and write this activity's shared fields, so those
 * fields must be set before the helpers call back.
 */
package com.norbenor.os

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.webkit.WebViewFeature
import io.sentry.Sentry

class MainActivity : ComponentActivity() {
    /**
     * `ApkUpdate` failure callbacks are posted through this handler, so `apkState` is only changed
     * on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    private var updateTest: String? = null

    private lateinit var attachmentDownloads: AttachmentDownloads

    private var exportPending = false
    private var cleanupFailed = false
    private var shellVersion: ShellVersionCheck? = null

    private val nativeNav = NativeNavigation { url ->
        if (url.startsWith("app.notes.example")) {
            business?.loadUrl("https://$url")
            pendingLink = WebPolicy.noteLink("https://$url")
        }
    }

    private val create = NativeCreate(
        context = this,
        navigate = { url -> nativeNav.navigate(url) },
        isOnline = { (lifecycle.currentState == Lifecycle.State.RESUMED || updateTest != null) && business != null && !isDestroyed },
        isStale = { v -> !hasBridge || business?.webViewVersion != v },
        isFresh = ::powerFresh,
        isBridgeOutage = ::bridgeOutage,
        acceptPending = { v -> if (v) acceptPending() },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sentry tags are set only when `prepareOnce` returns true; the commit is cut to its first
        // 7 characters, or tagged "unknown" when absent.
        if (FEUpdates.prepareOnce()) FEUpdates.updater?.let {
            Sentry.setTag("fe_commit", it.feCommit?.take(7) ?: "unknown")
            Sentry.setTag("fe_source", it.source)
        }
        setFePending(FEUpdates.updater?.pendingCommit)
        // `timeZoneChanged` is called only when `ShellTimeZone.set` reports a change.
        if (ShellTimeZone.set(navigation.getString("time-zone", null))) nativeNav.timeZoneChanged()
        // edge-to-edge: the app draws behind both bars.
        enableEdgeToEdge()
        // Falls back to 0 when no update time has been stored yet.
        lastUpdateAt = getSharedPreferences("android-updates", MODE_PRIVATE)
            .getLong("last-at", 0L)
        updateTest = null
        // Cached APK cleanup runs off the main thread; failures are ignored.
        Thread {
            runCatching { ApkUpdate.cleanup(this, 41) }
        }.start()
        // A failure is shown only if an APK flow is already underway; while the state is `Idle`,
        // failures leave it unchanged.
        ApkUpdate.onFailed = { message -> main.post { if (apkState != ApkState.Idle) apkState = ApkState.Failed(message) } }
        shellVersion = ShellVersionCheck(41L)

        runDiagnostics.record(RuntimeEvent.STARTED, SystemClock.elapsedRealtime())

        // A fresh launch reads the intent; a recreated activity reuses the saved link, passed
        // through `WebPolicy.noteLink` again.
        pendingLink = if (savedInstanceState == null) linkFrom(intent)
            else WebPolicy.noteLink(savedInstanceState.getString("pending-link"))
        pendingToday = if (savedInstanceState == null) todayFrom(intent) else savedInstanceState.getBoolean("pending-today")
        attachmentDownloads = AttachmentDownloads(
            activity = this,
            restoredPending = savedInstanceState?.getBoolean("attachment-pending") ?: false,
            restoredToken = savedInstanceState?.getString("attachment-token"),
            restoredName = savedInstanceState?.getString("attachment-name"),
            onChoice = { attachmentChoice = it },
            onError = { if (!isDestroyed) setDiagnostic(it) },
        )
        // A restored choice only applies while a download is still pending.
        val restoredChoice = savedInstanceState?.getString("attachment-choice")
        attachmentChoice = if (!attachmentDownloads.pending) null else restoredChoice
        SharedFiles(cacheDir).cleanup()
        // ── native quick-create: draft + open-state survive recreation ──
        captureText = savedInstanceState?.getString("capture-draft") ?: ""
        // The open flag is read before the draft is restored, so reopening the quick-create view
        // shows the restored text.
        val restoreCapture = savedInstanceState?.getBoolean("capture-visible") ?: false
        restoreCaptureDraft()
        if (restoreCapture) create.open(true)
        exportPending = savedInstanceState?.getBoolean("export-pending") ?: false
        // Actions stay busy while a restored export is still pending.
        actionBusy = exportPending
        if (!exportPending) exportFile.delete()   // any pre-death export is discarded

        // If any feature is missing, profile cleanup and editor creation are both skipped, so
        // `business` stays null and `isOnline` reports false.
        val unsupported = WebCapabilities.missing { WebViewFeature.isFeatureSupported(it) }
        if (unsupported.isNotEmpty()) {
            setError("当前 Android System WebView 缺少必要能力，请更新后重试。")
        } else {
            // A nonzero result or a thrown exception both count as failure; the app still goes on
            // to build the editor.
            cleanupFailed = runCatching { LoginSession.cleanAbandonedProfiles() != 0 }
                .getOrDefault(true)
            if (cleanupFailed) {
                setDiagnostic("临时登录容器未能回收，请完全关闭后重开；现有笔记仍可使用")
            }
            // When this fails, `business` stays null and only the error is shown.
            runCatching { makeBusiness() }
                .onSuccess { business = it }
                .onFailure {
                    setError("编辑器初始化失败，本机数据保留，可重新打开编辑器")
                }
        }

        setContent {
            // An explicit appearance choice overrides the system theme; null follows the system.
            val dark = appearanceDark ?: isSystemInDarkTheme()
            CandoTheme(dark) {
                // Bars and the WebView background follow the chosen appearance.
                val view = LocalView.current
                SideEffect {
                    WindowCompat.getInsetsController(window, view).apply {
                        // "Appearance*" is inverted: TRUE = DARK icons (FE
                        // light mode), FALSE = LIGHT icons (FE dark mode).
                        isAppearanceLightStatusBars = !dark
                        isAppearanceLightNavigationBars = !dark
                    }
                    // Opaque black or white ARGB, matching the dark flag used for the bars.
                    business?.setBackgroundColor(if (dark) 0xFF000000.toInt() else 0xFFFFFFFF.toInt())
                }
                ShellContent()
                ShellDialogs()
                // Drawn after the shell content so it covers it; closing sends the task to the
                // back instead of finishing the activity.
                updateBlocked?.let { verdict ->
                    UpdateBlockScreen(
                        currentVersion = "0.4.1",
                        verdict = verdict,
                        release = availableRelease,
                        apkState = apkState,
                        actions = apkActions(availableRelease, "https://download.notes.example/os/android/index.html"),
                        onClose = { moveTaskToBack(true) },
                    )
                }
            }
        }
    }

}

private fun okPair(type: String, body: String) = 200 to type
