/*
 * Sets up app-wide services at launch: it stores the asset manager for build lookups, builds the
 * front-end updater, and starts Sentry only when the DSN string resource is nonblank. The updater
 * is built first so Sentry can later be tagged with its commit and source. The updater's report
 * callback checks Sentry.isEnabled, so warnings raised before or without Sentry are dropped. Each
 * stage sits inside runCatching, so a failure leaves the updater null or marks nativeSentry
 * "initialization_failed" instead of stopping launch.
 */
package com.norbenor.os

import android.app.Application
import android.util.Log
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.android.core.SentryAndroid
import java.io.File
import org.json.JSONObject

class CandoApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Set before anything else because ClientBuild.current falls back to these assets when no
        // update directory is given.
        ClientBuild.assets = assets
        // Set up the FE updater. Best-effort: a failure leaves no updater rather than blocking launch.
        runCatching {
            FEUpdates.updater = FEUpdater(
                File(noBackupFilesDir, "fe-updates"),
                "${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}",
                "https://download.norbenor.com/cando-os/fe",
                runCatching { assets.open("manifest.json").bufferedReader().use { it.readText() } }.getOrNull(),
                { path -> runCatching { assets.open(path).use { it.readBytes() } }.getOrNull() },
                FEUpdates::fetch,
            ).apply {
                log = { m -> Log.i("fe-update", m) }
                report = { message, t ->
                    if (Sentry.isEnabled()) Sentry.captureMessage(message) { scope ->
                        scope.level = SentryLevel.WARNING
                        // Each key and value pair in t becomes a tag on the warning event.
                        t.forEach(scope::setTag)
                    }
                }
            }
        }
        val dsn = getString(R.string.sentry_android_dsn)
        if (dsn.isNotBlank()) {
            val editorBuild = runCatching {
                EditorBuild.parse(JSONObject(assets.open("manifest.json").bufferedReader()
                    .use { it.readText() }))
            }.getOrElse { EditorBuild("unknown", "unknown", null) }
            runCatching {
                SentryAndroid.init(this) { options ->
                    options.dsn = dsn
                    options.release = "cando-os-android@${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}"
                    options.dist = BuildConfig.VERSION_CODE.toString()
                    options.environment =
                        if (BuildConfig.APPLICATION_ID.endsWith(".verification")) "verification" else "production"
                    options.isDebug = false
                    options.isSendDefaultPii = false
                    options.isAttachScreenshot = false
                    options.isAttachViewHierarchy = false
                    options.isAttachAnrThreadDump = false
                    options.isEnableNdk = false
                    options.isEnableScopePersistence = false
                    options.isEnableAutoSessionTracking = false
                    options.isSendClientReports = false
                    options.enableAllAutoBreadcrumbs(false)
                    // Breadcrumbs, tracing and profiling are all off; ANR detection is the only
                    // automatic capture left on.
                    options.maxBreadcrumbs = 0
                    options.isEnableUserInteractionBreadcrumbs = false
                    options.isEnableAutoActivityLifecycleTracing = false
                    options.tracesSampleRate = 0.0
                    options.profilesSampleRate = 0.0
                    options.isAnrEnabled = true
                    // Drops attachments and scrubs every event before it is sent.
                    options.beforeSend = SentryOptions.BeforeSendCallback { event, hints ->
                        hints.clearAttachments()
                        // Whatever clean returns is what gets sent, and Sentry drops the event if
                        // it returns null.
                        NativeTelemetryPrivacy.clean(
                            event,
                            AndroidRun.diagnostics.session,
                            BuildConfig.VERSION_NAME,
                            editorBuild,
                        )
                    }
                }
                FEUpdates.updater?.let { u ->
                    Sentry.setTag("fe_commit", u.feCommit?.take(7) ?: "unknown")
                    Sentry.setTag("fe_source", u.source)
                }
                // init can return without enabling Sentry, so the result is checked instead of
                // assuming success.
                AndroidRun.nativeSentry = if (Sentry.isEnabled()) "enabled" else "initialization_failed"
            }.onFailure { AndroidRun.nativeSentry = "initialization_failed" }
        }
    }
}
