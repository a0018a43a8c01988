/*
 * Runs the activity's update work: an automatic or manual check for a newer Android release, a
 * shell version check whose BLOCK verdict locks the app, and front-end updates that are checked,
 * caught up on and switched in. Background work runs on plain threads or FEUpdates.worker, and
 * results always come back through main before any observed field is written. Before a switch,
 * install or lock, the page is asked through bridge "saveNow", and the "saved" flag in its JSON
 * reply decides whether to go ahead. A manual check clears manualShellOk and manualKernelOk, and
 * each half calls settleManualCheck when it finishes.
 */
package com.norbenor.os

import android.os.Build
import android.os.Handler
import android.os.SystemClock
import android.view.inputmethod.InputMethodManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import io.sentry.Sentry
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {

    /**
     * apkFile and apkFor pair a downloaded package with the release it was fetched for, and
     * checkForUpdate clears both together when the offered release changes.
     */
    private var apkFile: File? = null
    private var apkFor: AndroidRelease? = null
    private var bridge: ShellBridge? = null
    /**
     * An elapsedRealtime deadline for the catch-up loop; 0 means no loop is running, which
     * catchUpFe uses to avoid starting a second one.
     */
    private var feCatchUpUntil = 0L
    /**
     * Set when the last catch-up check returned BUSY, so retryLater keeps the page on "checking"
     * for one more round.
     */
    private var feCheckBusy = false
    /**
     * Null while that half of a manual check is still running, then true or false once it has
     * finished.
     */
    private var manualKernelOk: Boolean? = null
    private var manualShellOk: Boolean? = null
    private var updateTest: String? = null
    private val main: Handler
    private val nativeNav: NativeNavigation
    private val feCheckLoop: Runnable

    /** Installs only once the page reports its work saved; otherwise says so. */
    private fun installApkDone(
        install: () -> Unit, activity: MainActivity, result: Result<Any?>,
    ) {
        // A failed call, a non-JSON reply or a missing flag all count as not saved.
        val saved = (result.getOrNull() as? JSONObject)?.optBoolean("saved") == true
        if (saved) install() else activity.apkState =
            ApkState.Failed("还有内容没保存好，这次先不装，稍后再试")
    }

    /* ---------- update checking ---------- */

    private var lastUpdateCheck = 0L

    /** Hide the nag for exactly this release; the next one reminds again. */
    private fun dismissUpdateReminder(
        release: AndroidRelease, ) {
        updateReminder = null
        getSharedPreferences("android-updates", MODE_PRIVATE).edit()
            .putInt("dismissed-version", release.code).apply()
    }

    private fun checkForUpdate(manual: Boolean) {
        if (checkingUpdate) return
        // Automatic checks run at most once per six hours of elapsedRealtime, so a resume five
        // hours after the last check does nothing; a manual check always runs.
        val due = manual || SystemClock.elapsedRealtime() - lastUpdateCheck >= 6 * 3_600_000L
        if (!due) return
        checkingUpdate = true
        // The time is stamped before the fetch, so a failed fetch still waits out the full
        // interval.
        lastUpdateCheck = SystemClock.elapsedRealtime()
        if (manual) {
            updateMessage = ""
            availableRelease = null
            manualShellOk = null
            manualKernelOk = null
            // A manual check also starts the front-end check, and settleManualCheck needs both
            // halves to report.
            checkKernelNow()
        }
        Thread {
            val result = runCatching {
                // A test root, when set, is read in place of the default endpoint
                val testRoot = updateTest
                if (testRoot != null) AndroidUpdates.fetch(
                    testRoot, "com.norbenor.os", true,
                )
                else AndroidUpdates.fetch()
            }
            main.post {
                if (isDestroyed) return@post
                checkingUpdate = false
                val shellName = UpdateCheckText.shellName("0.4.1")
                if (manual) {
                    manualShellOk = result.isSuccess
                    settleManualCheck()
                }
                // A failed fetch shows a message only on a manual check; an automatic failure
                // returns silently and keeps the previous availableRelease.
                val release = result.getOrElse {
                    if (manual) updateMessage = UpdateCheckText.failed(shellName)
                    return@post
                }
                if (release == null) {
                    availableRelease = null
                    updateReminder = null
                    if (manual) {
                        updateMessage = shellName + if (updatesForDev) {
                            "：开发版，由开发方更新"
                        } else {
                            "：暂时没有可用的版本信息，请稍后再试"
                        }
                    }
                } else {
                    // Only a code above 41 is offered, so code 42 is offered and 41 is not.
                    val offered = release.code > 41
                    val compatible = Build.VERSION.SDK_INT >= release.minSdk
                    // The version line appears on a manual check or when a newer release exists
                    if (manual || offered) updateMessage =
                        AndroidUpdates.message(
                            release, 41, Build.VERSION.SDK_INT,
                            updatesForDev,
                        )
                    // A release is offered for install only outside dev builds, when it is newer,
                    // and when this device meets minSdk. A release with minSdk 30 on SDK 29 still
                    // gets its message but no install offer.
                    availableRelease = release.takeIf {
                        !updatesForDev && offered && compatible
                    }
                    // A different release invalidates the downloaded apk
                    if (availableRelease?.code != apkFor?.code && apkState !is ApkState.Downloading) {
                        apkState = ApkState.Idle
                        apkFile = null
                        apkFor = null
                    }
                    val prefs = getSharedPreferences("android-updates", MODE_PRIVATE)
                    // The reminder never appears after a manual check, and it stays hidden for the
                    // code stored by dismissUpdateReminder.
                    updateReminder =
                        availableRelease?.takeIf {
                            !manual && prefs.getInt("dismissed-version", 0) != it.code
                        }
                }
            }
        }.start()
    }

    /* ---------- one-release shell version check ---------- */

    private var shellVersion: ShellVersionCheck? = null
    private var shellChecking = false

    override fun onResume() {
        super.onResume()
        if (!updatesForDev) checkForUpdate(false)
        // After a return from the permission screen, an install that was waiting on permission
        // goes ahead once installs are allowed.
        if (apkState == ApkState.NeedsPermission && ApkUpdate.canInstall(this)) {
            installApk()
        }
        checkShellVersion()
        if (ready) widgetHeat.refresh()
    }

    private fun checkShellVersion() {
        val check = shellVersion ?: return
        // shellChecking keeps checks from running on two threads at once.
        if (shellChecking || !check.dueForForegroundCheck) return
        shellChecking = true
        Thread {
            val tookEffect = check.check()
            main.post {
                shellChecking = false
                // The verdict is applied only when the check reports that it took effect.
                if (tookEffect && !isDestroyed) applyShellVerdict(check.verdict)
            }
        }.start()
    }

    /** Locks the app while the shell's verdict is BLOCK and lifts the lock otherwise. */
    private fun applyShellVerdict(verdict: ShellVerdict?) {
        val poke = verdict?.takeIf { it.action == ShellVerdict.Action.BLOCK }
        if (poke == null) {
            if (updateBlocked != null) updateBlocked = null
            return
        }
        if (updateBlocked != null) {
            // Already locked: only the shown verdict is refreshed
            updateBlocked = poke
            return
        }
        currentFocus?.let { focus ->
            val manager =
                getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(focus.windowToken, 0)
        }
        var locked = false
        // Both the saveNow callback and the five-second timer call lock, and the locked flag lets
        // only the first one act. It reads the verdict again when it runs, so a verdict lifted in
        // the meantime leaves updateBlocked null.
        val lock: () -> Unit = {
            if (!locked) {
                locked = true
                updateBlocked = shellVersion?.verdict
                    ?.takeIf { it.action == ShellVerdict.Action.BLOCK }
            }
        }
        // Lock once the page has saved its work, or after five seconds at the latest
        val save = bridge
        if (save == null) {
            lock()
        } else {
            // The save result is not checked: the lock follows whether or not the page saved.
            save.call("saveNow") { main.post { lock() } }
        }
        main.postDelayed(lock, 5_000)
    }

    override fun onStart() {
        super.onStart()
        val fe = FEUpdates.updater ?: return
        val armed = FEUpdates.checksStarted
        // checksStarted lives on FEUpdates, so the polling loop starts once per process even when
        // the activity is recreated.
        if (!armed) {
            FEUpdates.checksStarted = true
            main.postDelayed(feCheckLoop, 5_000)
        }
        // This is the time spent in the background, or 0 if no stamp was set. A stamp at 1,000,000
        // and a start at 4,700,000 give 3,700,000 ms, which is over the hour.
        val away = FEUpdates.backgroundSince.takeIf { it > 0L }?.let {
            SystemClock.elapsedRealtime() - it
        } ?: 0L
        // The stamp is cleared so that a later onStart cannot reuse it.
        FEUpdates.backgroundSince = 0L
        // After an hour in the background a waiting front-end is switched in;
        // otherwise the front-end is checked when due
        if (fe.pendingCommit != null && away >= 3_600_000L) {
            switchToNewFe()
        } else if (armed && fe.dueForForegroundCheck) {
            checkFe()
        }
    }

    /** A new skin may wait until the app has really been away for an hour. */
    override fun onStop() {
        FEUpdates.backgroundSince = SystemClock.elapsedRealtime()
        super.onStop()
    }

    /** Check for a newer front-end in the background. */
    private fun checkFe() {
        val fe = FEUpdates.updater ?: return
        FEUpdates.worker.execute {
            fe.check()
            main.post { fePending = fe.pendingCommit }
        }
    }

    private fun checkKernelNow() {
        val kernel = FEUpdates.updater
        // Without an updater, the message names the bundled build and that half of the check
        // succeeds at once.
        if (kernel == null) {
            val current = ClientBuild.current(null)
            kernelMessage =
                Kernel.label(current, editorBuild.commit, true) + "：开发版，随安装包更新"
            manualKernelOk = true
            settleManualCheck()
            return
        }
        kernelMessage = ""
        checkingKernel = true
        FEUpdates.worker.execute {
            val result = kernel.check()
            main.post {
                if (isDestroyed) return@post
                checkingKernel = false
                fePending = kernel.pendingCommit
                kernelMessage =
                    when {
                        // While a newer front-end is pending, the kernel message stays empty.
                        fePending != null -> ""
                        result == FEUpdater.CheckResult.NONE -> UpdateCheckText.latest(kernel.displayVersion)
                        else -> UpdateCheckText.failed(kernel.displayVersion)
                    }
                // Success means either a pending commit or a confirmed NONE; any other result is a
                // failed check.
                manualKernelOk = fePending != null || result == FEUpdater.CheckResult.NONE
                settleManualCheck()
            }
        }
    }

    /** Trial the pending front-end; done reports whether it took hold. */
    private fun switchToNewFe(done: (Boolean) -> Unit = {}) {
        val kernel = FEUpdates.updater ?: return done(false)
        val view = business ?: return done(false)
        // finish may run after an asynchronous saveNow reply, so it checks again that business is
        // the same WebView and that a commit is still pending. It then prepares the commit, tags
        // Sentry with its first seven characters, clears the cache and reloads.
        val finish: () -> Unit = {
            val took = business === view && kernel.pendingCommit != null
            if (took) {
                kernel.prepare()
                Sentry.setTag("fe_commit", kernel.feCommit?.take(7) ?: "unknown")
                Sentry.setTag("fe_source", kernel.source)
                view.clearCache(true)
                view.reload()
            }
            fePending = kernel.pendingCommit
            done(took)
        }
        // When the page can answer, it saves its work before the switch
        val save = bridge
        // When the page is not ready or has no bridge, the switch goes ahead without saving.
        if (ready && save != null) {
            save.call("saveNow") {
                if ((it.getOrNull() as? JSONObject)?.optBoolean("saved") == true) finish()
                else done(false)
            }
        } else finish()
    }

    private fun feLog(message: String) { FEUpdates.updater?.log?.invoke(message) }

    /**
     * This is kept as Compose state and is sent to the page again when catchUpFe is called while a
     * loop is running.
     */
    private var feCatchUpState by mutableStateOf("")

    /** Tell the page where the catch-up stands. */
    private fun tellCatchUp(state: String) {
        feCatchUpState = state
        // The optional call lets a page without the handler ignore it, and void 0 leaves the
        // script result undefined.
        business?.evaluateJavascript("window.candoUpgradeState?.('$state'); void 0", null)
    }

    /** The running front-end is outdated: switch to the new one now. Checks
     *  every half minute for ten minutes, then reports that it stopped. */
    private fun catchUpFe() {
        setFeOutdated(true)
        // Without an updater, or while the app is locked, the page is told "stopped" right away.
        if (FEUpdates.updater == null || updateBlocked != null) return tellCatchUp("stopped")
        if (feCatchUpUntil != 0L) return tellCatchUp(feCatchUpState)
        // The loop runs for ten minutes: a start at 100,000 ms sets the deadline to 700,000 ms.
        feCatchUpUntil = SystemClock.elapsedRealtime() + 10 * 60_000L
        feCatchUpState = "checking"
        feLog("网页被后端拦下（426），马上换新版")
        catchUpFeStep()
    }

    private fun catchUpFeStep() {
        // If the updater is gone, the loop ends by clearing the deadline.
        val kernel = FEUpdates.updater ?: return run { feCatchUpUntil = 0L }
        fun retryLater(held: String) {
            if (SystemClock.elapsedRealtime() < feCatchUpUntil) {
                if (!feCheckBusy) tellCatchUp(held) // a check in flight stays on "checking"
                // The BUSY mark lasts for one retry only.
                feCheckBusy = false
                // A new round runs every 30 s, so about twenty rounds fit in the window.
                main.postDelayed({ catchUpFeStep() }, 30_000L)
            } else {
                feCatchUpUntil = 0L
                feLog("10 分钟内线上没有可换的新版，停下")
                tellCatchUp("stopped")
            }
        }
        fun tryPending() {
            if (kernel.pendingCommit == null) return retryLater("waiting")
            // If the page did not save, the switch fails and the loop waits for another round.
            switchToNewFe { now ->
                if (now) {
                    feCatchUpUntil = 0L
                    feLog("已换上新版")
                } else {
                    feLog("网页没保存好，等一会儿再换")
                    retryLater("waiting")
                }
            }
        }
        // When a commit is already pending, no new check is needed.
        if (kernel.pendingCommit != null) return tryPending()
        tellCatchUp("checking")
        FEUpdates.worker.execute {
            val result = kernel.check()
            main.post {
                fePending = kernel.pendingCommit
                feCheckBusy = result == FEUpdater.CheckResult.BUSY
                tryPending()
            }
        }
    }

    /** Poll for the page to report boot, a bounded number of times. */
    private fun watchBoot(view: WebView, tries: Int = 30) {
        val kernel = FEUpdates.updater ?: return
        // Polling stops when the trial is over, the tries run out or the WebView has been
        // replaced; with the default it polls once a second, up to 30 times.
        if (!kernel.inTrial || tries <= 0 || view !== business) return
        view.evaluateJavascript(
            "document.documentElement.dataset.candoBooted === '1'"
        ) { booted ->
            if (booted == "true") {
                FEUpdates.worker.execute { kernel.markBooted() }
            } else {
                main.postDelayed({ watchBoot(view, tries - 1) }, 1_000)
            }
        }
    }

    /** Stores a changed time zone and tells native navigation about it. */
    private fun applyTimeZone(zone: String) {
        // When set returns false, nothing is stored and navigation is not told.
        if (!ShellTimeZone.set(zone)) {
            return
        }
        // A null id after the change removes the stored key instead of storing a value.
        navigation.edit().let { prefs ->
            if (ShellTimeZone.id == null) prefs.remove("time-zone")
            else prefs.putString("time-zone", ShellTimeZone.id)
            prefs.apply()
        }
        nativeNav.timeZoneChanged()
    }

}
