/*
 * Hosts the app's main screen and keeps nearly all of its UI state in Compose mutableStateOf
 * properties, so writes redraw whatever reads them, while plain fields hold bookkeeping that needs
 * no redraw. Three activity-result launchers pass created-document and activity results on to
 * handler methods. A Handler on the main looper schedules the repeating editor update check and
 * the draft save. Helpers that need a context are built lazily, and a manual update check finishes
 * only after both of its results arrive.
 */
package com.norbenor.os

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.HapticFeedbackConstants
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.rememberDrawerState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.core.view.WindowCompat
import androidx.webkit.CookieManagerCompat
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import io.sentry.Sentry
import java.io.File
import java.io.FileInputStream
import java.net.URLConnection
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * apkFile and apkFor pair a downloaded package with the release it was fetched for, and
   * checkForUpdate clears both together when the offered release changes.
   * The verified download and its release are set together and read by installApk.
   */
  private var apkFile: File? = null
  private var apkFor: AndroidRelease? = null
  /**
   * Must be assigned before saveAttachment delivers a result, because reading it while unset
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var attachmentDownloads: AttachmentDownloads
  /**
   * Calls page functions such as signOut and receives their "reply" messages. signOut does
   * nothing while this is null.
   */
  private var bridge: ShellBridge? = null
  private var cleanupFailed = false
  /**
   * Holds the nativeNav.currentId of the page that opened the controls; formatAction and
   * blockAction refuse to run when the current page differs, and clearEditorControls resets it
   * to null.
   */
  private var controlOwner: String? = null
  /**
   * User id whose draft was last loaded; while null, saveCaptureDraft writes nothing.
   * Cleared to null after a confirmed sign-out.
   */
  private var draftOwner: String? = null
  /**
   * Set by any failed draft read or write and cleared by a success; while true, capture sends
   * nothing.
   */
  private var draftStorageFailed = false
  /**
   * Reset to false whenever an access gate message arrives.
   */
  private var exportPending = false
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
   * Set while a picker is open and cleared after one delivery, so each WebView request gets
   * exactly one answer.
   */
  private var fileCallback: ValueCallback<Array<Uri>>? = null
  /**
   * Null counts as not transferring in loginBack, so the panel can still be cancelled without a
   * session.
   */
  private var login: LoginSession? = null
  /**
   * Every beginLogin and closeLogin increments this counter, so a LoginSession callback that
   * captured an older value does nothing.
   */
  private var loginEpoch = 0
  /**
   * Stays null until its half of a manual check reports. settleManualCheck waits for both values
   * and then resets them to null.
   */
  private var manualKernelOk: Boolean? = null
  private var manualShellOk: Boolean? = null
  /**
   * Page id the menu was opened for; menu actions run only while navigation still shows this id.
   */
  private var menuId: String? = null
  /**
   * Holds the probe that is running. It is set in startProfileProbe and cleared by that probe's
   * completion callback.
   */
  private var profileProbe: ProfileDiagnostics? = null
  private var shellChecking = false
  private var shellVersion: ShellVersionCheck? = null
  private var updateTest: String? = null

  /**
   * Read from AndroidRun on every access rather than cached here.
   */
  private val runDiagnostics: DiagnosticReport
    get() = AndroidRun.diagnostics

  // Falls back to an "unknown" build when the bundled manifest is missing or unreadable.
  private val editorBuild: EditorBuild by lazy {
    runCatching {
      // Parsed once, on first access. runCatching covers both a missing asset and invalid JSON,
      // and use closes the reader even when parsing throws.
      assets.open("manifest.json").bufferedReader(Charsets.UTF_8).use { reader ->
        EditorBuild.parse(JSONObject(reader.readText()))
      }
    }.getOrDefault(EditorBuild("unknown", "unknown", null))
  }

  private var attachmentChoice by mutableStateOf<String?>(null)
  private var webOverlay by mutableStateOf(false)
  /**
   * Seeded once at construction, and null when there is no updater.
   */
  private var fePending by mutableStateOf(FEUpdates.updater?.pendingCommit)
  private var feSwitching by mutableStateOf(false)
  private var feMessage by mutableStateOf("")
  private var kernelMessage by mutableStateOf("")
  private var checkingKernel by mutableStateOf(false)
  private var accessGate by mutableStateOf<String?>(null)
  private var feOutdated by mutableStateOf(false)
  /**
   * Elapsed-realtime time of the last external open, used to drop repeated taps within 500 ms.
   */
  private var lastExternalOpen = -1000L

  /**
   * Registered as a field initializer because launchers must be registered before the activity
   * starts. The Uri is null when the user cancels and is passed on unchanged.
   */
  private val saveAttachment: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->
      attachmentDownloads.save(uri)
    }

  private var appearanceMode by mutableStateOf("system")
  private var appearanceDark by mutableStateOf<Boolean?>(null)
  private var themeBusy by mutableStateOf(false)
  private var checkingUpdate by mutableStateOf(false)
  private var updateMessage by mutableStateOf("")
  private var updateReminder by mutableStateOf<AndroidRelease?>(null)
  private var lastUpdateAt by mutableStateOf(0L)
  private var availableRelease by mutableStateOf<AndroidRelease?>(null)
  private var apkState by mutableStateOf<ApkState>(ApkState.Idle)
  private var updateBlocked by mutableStateOf<ShellVerdict?>(null)
  /**
   * -21,600,000 ms is six hours before time zero, so any time elapsed since this value is already
   * at least six hours at the first check.
   */
  private var lastUpdateCheck = -21600000L
  private var editorFormat by mutableStateOf(EditorFormat())
  private var editorBlock by mutableStateOf<EditorBlockMenu?>(null)
  private var formatChoices by mutableStateOf<List<EditorMenuItem>?>(null)
  private var linkEditor by mutableStateOf(false)
  private var linkText by mutableStateOf("")
  private var captureText by mutableStateOf("")
  private var captureError by mutableStateOf<String?>(null)

  /**
   * Lazy because filesDir needs the activity's context, which is not yet attached while fields are
   * initialized.
   */
  private val captureDraft: CaptureDraft by lazy {
    CaptureDraft(File(filesDir, "native-capture-draft.json"))
  }

  /**
   * Kept as one shared instance, so Handler.removeCallbacks given this object can cancel a save
   * that is still queued.
   */
  private val persistDraft = Runnable { saveCaptureDraft() }

  private var actionBusy by mutableStateOf(false)
  private var menuInfo by mutableStateOf<JSONObject?>(null)
  private var menuConflicts by mutableStateOf(0)
  private var syncState by mutableStateOf<SyncState?>(null)
  private var trashTarget by mutableStateOf<Pair<String, String>?>(null)

  private val exportDocument: ActivityResultLauncher<String> =
    registerForActivityResult(ActivityResultContracts.CreateDocument("text/markdown")) { uri ->
      onExportDocument(uri)
    }

  /**
   * The getter is public but the setter is private, so code outside the activity can read
   * the WebView but never replace it.
   */
  var business by mutableStateOf<WebView?>(null)
    private set
  /**
   * Work posted here runs on the UI thread, where the Compose state above is written.
   */
  private val main = Handler(Looper.getMainLooper())
  private val recoveryBudget = RecoveryBudget()
  private var recovering by mutableStateOf(false)
  private var recoveryConfirm by mutableStateOf(false)
  private var recoveryTesting by mutableStateOf(false)
  private var signOutConfirm by mutableStateOf(false)
  private var signingOut by mutableStateOf(false)
  private var ready by mutableStateOf(false)
  private var editing by mutableStateOf(false)
  /**
   * Null is a third value, separate from both true and false.
   */
  private var readingMode by mutableStateOf<Boolean?>(null)

  /**
   * The preferences are opened on first access rather than when the activity object is
   * constructed.
   */
  val navigation: SharedPreferences by lazy { getSharedPreferences("navigation", MODE_PRIVATE) }

  /**
   * The back handlers, tab bar and sidebar all share this one instance, so they read and change
   * the same pane and settings state.
   */
  private val nativeNav = NativeNavigation { name, args, done -> handleNativeNav(name, args, done) }
  /**
   * A non-null step is one of the conditions for showing the creation sheet.
   */
  private val create = NativeCreate { name, args, done -> handleNativeNav(name, args, done) }

  private var diagnostic by mutableStateOf("")

  private val files: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
      onFilesResult(result)
    }

  private var profileProbeRunning by mutableStateOf(false)
  private var loginVisible by mutableStateOf(false)
  private var pendingLink by mutableStateOf<Pair<String, String?>?>(null)
  private var pendingToday by mutableStateOf(false)

  private val widgetHeat by lazy {
    // The lambda is evaluated each time the writer asks for a bridge, so it yields null until
    // ready is true, even when a bridge is already set.
    WidgetHeatWriter(this, main) {
      if (!ready) {
        null
      } else {
        bridge
      }
    }
  }

  private var status by mutableStateOf("正在加载编辑器…")
  private var error by mutableStateOf<String?>(null)

  // Re-checks for editor updates every four hours.
  private val feCheckLoop: Runnable = object : Runnable {
    // Runs checkFe as soon as it is posted, then reposts this same object, so the loop continues
    // until it is removed from main.
    override fun run() {
      checkFe()
      main.postDelayed(this, 14400000L)
    }
  }

  /**
   * This is kept as Compose state and is sent to the page again when catchUpFe is called while a
   * loop is running.
   */
  private var feCatchUpState by mutableStateOf("checking")

  // Records the check time only once both the shell and the kernel check have reported success.
  private fun settleManualCheck() {
    val shellOk = manualShellOk ?: return
    val kernelOk = manualKernelOk ?: return
    // Example: the shell reports true while kernel is still null, so this call returns early and
    // keeps the shell result. When the kernel later reports false, both values reset to null and
    // nothing is saved.
    manualShellOk = null
    manualKernelOk = null
    if (shellOk && kernelOk) {
      lastUpdateAt = System.currentTimeMillis()
      // apply writes the timestamp to disk asynchronously.
      getSharedPreferences("android-updates", MODE_PRIVATE).edit().putLong("last-at", lastUpdateAt).apply()
    }
  }

  private val exportFile: File
    get() = File(cacheDir, "pending-note-export.md")

    /*
     * Hosts a WebView-based editor and keeps its UI flags in Compose snapshot state, so any composable
     * reading them recomposes when they change. Calls into the editor go through a ShellBridge, and
     * only after the ready flag is set. A file-picker result is filtered down to readable content URIs
     * and handed to a pending WebView callback. An export copies a temporary file to a user-chosen URI
     * on a worker thread and posts the outcome back through the main-thread Handler.
     */
    /**
     * The bridge is copied into a local so the null check and the call use the same instance. When
     * the editor is not ready, or no bridge exists, it reports failure through done instead of
     * throwing.
     */
    private fun handleNativeNav(name: String, args: JSONObject, done: (Result<Any?>) -> Unit) {
        val currentBridge = bridge
        if (!ready || currentBridge == null) {
            done(Result.failure(IllegalStateException("编辑器未就绪")))
            return
        }
        currentBridge.call(name, args, done)
    }

    private fun onFilesResult(result: ActivityResult) {
        fileCallback?.let { callback ->
            val clip = result.data?.clipData
            // Gathers the single data URI plus every clip item; a null result is treated below as
            // a cancellation.
            val picked = FileSelection.selected(
                result.resultCode == RESULT_OK,
                result.data?.data?.toString(),
                (0 until (clip?.itemCount ?: 0)).map { index -> clip?.getItemAt(index)?.uri?.toString() },
            )
            // Keep only allowed content that can actually be opened for reading.
            val uris = picked?.map(Uri::parse)?.filter { uri ->
                WebPolicy.selectedContent(uri.toString(), packageName) && runCatching { contentResolver.openAssetFileDescriptor(uri, "r")?.use {} != null }.getOrDefault(false)
            }?.toTypedArray()
            // The branches run in this order: cancelled, nothing returned, everything filtered
            // out, success. For example, three picked files with one unreadable end in the last
            // branch and report two files.
            diagnostic = when {
                picked == null -> "已取消文件选择"
                picked.isEmpty() -> "系统未返回可读取的文件，请重新选择"
                uris.isNullOrEmpty() -> "无法读取所选文件，请选择已下载到手机的小图重试"
                else -> "已选择 ${uris.size} 个文件，正在交给编辑器处理…"
            }
            // An empty array is sent as null, so the callback never receives an empty selection.
            callback.onReceiveValue(uris?.takeUnless { it.isEmpty() })
            fileCallback = null
        }
    }

    /**
     * A null uri means no save location was chosen, so the temporary file is discarded and the
     * busy state is cleared.
     */
    private fun onExportDocument(uri: Uri?) {
        exportPending = false
        if (uri == null) {
            exportFile.delete()
            actionBusy = false; diagnostic = "已取消导出"
            return
        }
        // The stream is opened before the file is deleted. On Android's Linux filesystem an open
        // stream keeps reading after its path is removed, so the temporary file never outlives
        // this call.
        val source = runCatching { FileInputStream(exportFile) }.getOrNull()
        if (source == null) {
            actionBusy = false; diagnostic = "导出临时文件已失效，请重新导出"
            return
        }
        exportFile.delete()
        actionBusy = true
        // The copy runs off the main thread. Mode "wt" truncates the target so that a shorter
        // export leaves no tail of an older file.
        Thread {
            val written = runCatching {
                source.use { input ->
                    val output = contentResolver.openOutputStream(uri, "wt") ?: throw IllegalStateException("无法打开文件")
                    output.use { input.copyTo(it) }
                }
            }.isSuccess
            main.post {
                // The copy can finish after the activity is destroyed; in that case no state is
                // touched.
                if (isDestroyed) return@post
                actionBusy = false
                // Success means the copy finished and both streams closed without throwing.
                diagnostic = if (written) "Markdown 已保存" else "保存失败，请重新导出并选择保存位置"
            }
        }.start()
    }

    /*
     * Sets up the app's main screen and wires native helpers to a web-based editor held in `business`.
     * `onCreate` first tags Sentry with update metadata and reads stored preferences. It then restores
     * state from the saved bundle (pending link, today flag, attachment download, quick-create draft,
     * export flag), or reads the launch intent on a fresh start. Next it checks required WebView
     * features and builds the editor, and finally sets Compose content. The lambdas given to
     * `NativeCreate` and `AttachmentDownloads` read and write this activity's shared fields, so those
     * fields must be set before the helpers call back.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Sentry tags are set only when `prepareOnce` returns true; the commit is cut to its first
        // 7 characters, or tagged "unknown" when absent.
        if (FEUpdates.prepareOnce()) FEUpdates.updater?.let {
            Sentry.setTag("fe_commit", it.feCommit?.take(7) ?: "unknown")
            Sentry.setTag("fe_source", it.source)
        }
        fePending = FEUpdates.updater?.pendingCommit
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
            runCatching { ApkUpdate.cleanup(this, BuildConfig.VERSION_CODE) }
        }.start()
        // A failure is shown only if an APK flow is already underway; while the state is `Idle`,
        // failures leave it unchanged.
        ApkUpdate.onFailed = { message -> main.post { if (apkState != ApkState.Idle) apkState = ApkState.Failed(message) } }
        shellVersion = ShellVersionCheck(BuildConfig.VERSION_CODE.toLong())

        runDiagnostics.record(RuntimeEvent.STARTED, SystemClock.elapsedRealtime())

        // A fresh launch reads the intent; a recreated activity reuses the saved link, passed
        // through `WebPolicy.noteLink` again.
        pendingLink = if (savedInstanceState == null) linkFrom(intent)
            else WebPolicy.noteLink(savedInstanceState.getString("pending-link"))
        pendingToday = if (savedInstanceState == null) todayFrom(intent) else savedInstanceState.getBoolean("pending-today")
        attachmentDownloads = AttachmentDownloads(
            context = this,
            restoredPending = savedInstanceState?.getBoolean("attachment-pending") ?: false,
            restoredToken = savedInstanceState?.getString("attachment-token"),
            restoredName = savedInstanceState?.getString("attachment-name"),
            launch = { attachmentChoice = it },
            notice = { if (!isDestroyed) diagnostic = it },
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
        // `business` stays null.
        val unsupported = WebCapabilities.missing { WebViewFeature.isFeatureSupported(it) }
        if (unsupported.isNotEmpty()) {
            error = "当前 Android System WebView 缺少必要能力，请更新后重试。"
        } else {
            // A nonzero result or a thrown exception both count as failure; the app still goes on
            // to build the editor.
            cleanupFailed = runCatching { LoginSession.cleanAbandonedProfiles() != 0 }
                .getOrDefault(true)
            if (cleanupFailed) {
                diagnostic = "临时登录容器未能回收，请完全关闭后重开；现有笔记仍可使用"
            }
            // When this fails, `business` stays null and only the error is shown.
            runCatching { makeBusiness() }
                .onSuccess { business = it }
                .onFailure {
                    error = "编辑器初始化失败，本机数据保留，可重新打开编辑器"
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
                        current = BuildConfig.VERSION_NAME,
                        verdict = verdict,
                        release = availableRelease,
                        apk = apkState,
                        actions = apkActions(availableRelease),
                        leave = { moveTaskToBack(true) },
                    )
                }
            }
        }
    }

    /*
     * Builds the activity's native shell as one Compose tree: a modal drawer around a column that
     * stacks the top bar, the journal's date strip, the weighted content box, the editor bar and
     * the update notice, with the settings screen drawn above them. NativeNavigation is the shared
     * state at the centre: its pane, back stack, opening flag and notice decide what renders, what
     * the back key does and which snackbar appears. Activity fields such as ready, loginVisible,
     * webOverlay, pendingLink and pendingToday are read during composition. Launched effects
     * consume the pending values once the shell is ready. Panes get the same nav object and report
     * changes through callbacks.
     */
    // Root of the native shell: drawer, panes and settings.
    @Composable
    private fun ShellContent() {
        // The bottom IME inset is measured in pixels; any value above zero counts as the keyboard
        // showing. It disables the main back handler.
        val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        val focusManager = LocalFocusManager.current
        // One holder is shared by the panes, so each pane's saveable state outlives its removal.
        val holder = rememberSaveableStateHolder()
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // A visible login counts as not ready even when ready is true; every pane, sheet and
        // effect below is gated on this value.
        val shellReady = ready && !loginVisible

        // Keyed on focusManager so the lambda keeps one identity across recompositions, which
        // keeps the remembers that depend on it stable.
        val clearFocus = remember(focusManager) {
            { focusManager.clearFocus(force = true) }
        }
        val hideKeyboard = remember(focusManager) { { hideEditorKeyboard(focusManager) } }

        // Not active while the keyboard is open. A press goes to loginBack, which cancels a shown
        // login, and otherwise to shellBack: settings, then an overlay on the PAGE pane, then a
        // back stack entry.
        BackHandler(
            enabled = !imeOpen && (loginVisible || ready && (nativeNav.canBack || webOverlay && nativeNav.pane == NativePane.PAGE)),
        ) {
            loginBack { shellBack(hideKeyboard) }
        }
        // Composed after the handler above, so while the drawer is open this handler receives back
        // first and only closes the drawer.
        BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

        // Keyed on currentId as well as opening, so each new open restarts the 20 second
        // countdown. Opening A at 0 s and B at 5 s fires the timeout at 25 s if B is still
        // opening. When opening turns false the restarted effect does nothing.
        LaunchedEffect(nativeNav.opening, nativeNav.currentId) {
            if (nativeNav.opening) {
                delay(20_000)
                nativeNav.openingTimedOut()
            }
        }

        // Keeps the link until the shell is ready and clears it before navigating, so a later
        // re-key cannot open it twice. The first element is used as both id and title, and the
        // second as the block to reveal.
        LaunchedEffect(shellReady, pendingLink) {
            val link = pendingLink ?: return@LaunchedEffect
            if (!shellReady) return@LaunchedEffect
            pendingLink = null
            drawerState.snapTo(DrawerValue.Closed)
            hideKeyboard()
            nativeNav.open(NativeRow(key = link.first, id = link.first, title = link.first, kind = "笔记", blockId = link.second))
        }
        // Same consume-once pattern as pendingLink, opening the day given by ShellTimeZone.today()
        // instead of a row.
        LaunchedEffect(shellReady, pendingToday) {
            if (!pendingToday || !shellReady) return@LaunchedEffect
            pendingToday = false
            drawerState.snapTo(DrawerValue.Closed)
            hideKeyboard()
            nativeNav.openDay(ShellTimeZone.today())
        }

        // Follows targetValue, so the change is reported when the drawer animation starts. Open is
        // reported as shown only while the shell is ready.
        LaunchedEffect(drawerState.targetValue) {
            nativeNav.sidebarShown(drawerState.targetValue == DrawerValue.Open && shellReady)
        }
        // Keeps the drawer from staying open over the splash or login state.
        LaunchedEffect(shellReady) {
            if (!shellReady) {
                drawerState.snapTo(DrawerValue.Closed)
            }
        }
        // Copies the notice into diagnostic and clears it on the nav, so each notice reaches the
        // snackbar once.
        LaunchedEffect(nativeNav.notice) {
            nativeNav.notice?.let {
                diagnostic = it
                nativeNav.clearNotice()
            }
        }
        // showSnackbar suspends until the message is dismissed or times out, then the value is
        // reset to empty. A new diagnostic during display cancels this run and shows the new text.
        // Text starting with the checked character gets the short duration and all other text the
        // long one.
        LaunchedEffect(diagnostic) {
            if (diagnostic.isEmpty()) return@LaunchedEffect
            snackbarHostState.showSnackbar(diagnostic, withDismissAction = true, duration = if (diagnostic.startsWith("已")) SnackbarDuration.Short else SnackbarDuration.Long)
            diagnostic = ""
        }
        // The quick jump sheet only exists once the shell is ready. A jump clears focus before
        // moving to the row.
        if (shellReady) {
            val onJump = remember(clearFocus) {
                {
                    row: NativeRow ->
                    clearFocus()
                    nativeNav.jumpTo(row)
                }
            }
            nativeNav.QuickJumpSheet(onJump)
        }
        // False on the PAGE pane, which keeps the drawer gesture away from the editor.
        val overlayAllowed = shellReady && nativeNav.pane != NativePane.PAGE
        // An open drawer can always be swiped shut. Otherwise gestures need overlayAllowed and
        // closed settings, so the PAGE pane with a closed drawer gets none.
        val gesturesEnabled = shellReady && (drawerState.isOpen || overlayAllowed && !nativeNav.settingsOpen)

        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = gesturesEnabled,
            drawerContent = {
                ShellDrawerSheet(drawerState, hideKeyboard, scope, shellReady)
            },
        ) {
            // safeDrawingPadding keeps content out of system bars and cutouts, and imePadding shrinks
            // the column when the keyboard opens, so the weighted box below gives up height first.
            Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
                // Cancel while the login panel shows, back where navigation can go back and the
                // drawer otherwise; a settled page adds the quick jump and the page menu.
                Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                    when {
                        loginVisible -> cancelLoginButton(this@MainActivity)
                        shellReady && nativeNav.canBack -> ShellIconButton(icon = R.drawable.ms_arrow_back, description = "返回") { shellBack(hideKeyboard) }
                        else -> ShellIconButton(icon = R.drawable.ms_menu, description = "菜单", enabled = shellReady) { openDrawerAsync(scope, drawerState) }
                    }
                    Box(modifier = Modifier.weight(1f)) { titleAndStatus(this@MainActivity) }
                    if (shellReady && nativeNav.pane == NativePane.PAGE && nativeNav.currentId != null) {
                        ShellIconButton(icon = R.drawable.ms_stacks, description = "最近笔记") { runThenShowJump(hideKeyboard, this@MainActivity) }
                        ShellIconButton(icon = R.drawable.ms_more_vert, description = "笔记菜单", enabled = !actionBusy) { openPageMenuFrom(hideKeyboard, this@MainActivity) }
                    }
                    if (accessGate != null && !loginVisible) loginAction(this@MainActivity)
                }

                // The date strip appears only on the journal home.
                if (shellReady && nativeNav.journalHome) {
                    CalendarStrip(nativeNav)
                }

                // weight(1f) gives this box all the height the bars above and below leave, so
                // showing the editor bar or update notice shrinks it.
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    business?.let { web ->
                        key(web) {
                            // The factory hands back an existing view and does not build one. The
                            // surrounding key makes a new business instance start a fresh AndroidView,
                            // because a factory runs only once for each node.
                            AndroidView(
                                factory = remember(web) { { web } },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }

                    // The splash covers the page while it loads, until it is ready or reports a gate.
                    if (business != null && !ready && accessGate == null && error == null) {
                        ShellSurface { SplashBranding() }
                    }

                    // The other panes cover the web view with the background colour, so the web
                    // view is hidden but stays in place while they are shown.
                    if (shellReady && nativeNav.pane != NativePane.PAGE) {
                        ShellSurface { paneContent(holder, this@MainActivity, hideKeyboard) }
                    }

                    // The loading or failure surface covers the web content only on the PAGE pane
                    // while a page is opening or has failed.
                    if (shellReady && nativeNav.pane == NativePane.PAGE &&
                        (nativeNav.opening || nativeNav.failure != null)
                    ) {
                        ShellSurface { ShellBody(this@MainActivity) }
                    }

                    // The error view appears only when there is no business web view, no recovery is
                    // running and an error message is set.
                    if (business == null && !recovering && error != null) {
                        Column(
                            modifier = Modifier.fillMaxSize().padding(24.dp),
                            verticalArrangement = Arrangement.Center,
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            Text(
                                text = error ?: "",
                                textAlign = TextAlign.Center,
                            )
                            // Try again is enabled only when WebCapabilities.missing, checked against
                            // the WebView features this device supports, returns an empty list.
                            TextButton(
                                onClick = remember(this@MainActivity) { { recoverBusinessAction(this@MainActivity) } },
                                enabled = WebCapabilities.missing { WebViewFeature.isFeatureSupported(it) }.isEmpty(),
                                content = reopenEditorText,
                            )
                        }
                    }

                    if (loginVisible) {
                        // Drawn after the overlays and the error view, so the login page covers them
                        // while it is visible.
                        login?.view?.let { loginView ->
                            key(loginView) {
                                AndroidView(
                                    factory = remember(loginView) { { loginView } },
                                    modifier = Modifier.fillMaxSize(),
                                )
                            }
                        }
                    }

                    // The add button shows only on the journal home or on one of the five listed
                    // list panes. For example, on the TAGS pane it shows, but on PAGE it does not.
                    val showBottomBar = shellReady && (
                        nativeNav.journalHome ||
                            nativeNav.pane in listOf(
                                NativePane.NOTES, NativePane.FAVORITES, NativePane.RECENT, NativePane.TAGS, NativePane.TAG_NOTES,
                            )
                    )
                    // The snackbar sits above the add button. End alignment puts the button at the
                    // right edge, while the snackbar fills the width.
                    Column(
                        modifier = Modifier.align(Alignment.BottomCenter)
                            .fillMaxWidth(),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.End,
                    ) {
                        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.fillMaxWidth())
                        if (showBottomBar) {
                            FloatingActionButton(
                                onClick = { runThenOpenCreate(hideKeyboard, this@MainActivity) },
                                modifier = Modifier.padding(16.dp),
                                containerColor = MaterialTheme.colorScheme.primary,
                                contentColor = MaterialTheme.colorScheme.onPrimary,
                                content = newIcon,
                            )
                        }
                    }
                }

                // This sits outside the weighted box, so it takes height from the content. It
                // needs the PAGE pane in edit mode.
                if (ready && !loginVisible && nativeNav.pane == NativePane.PAGE && editing) {
                    EditorKeyboardBar(
                        format = editorFormat,
                        keyboard = keyboardActionRef(),
                        formatting = chooseFormatRef(),
                    )
                }

                // takeUnless yields null while login is visible, so the update notice is hidden
                // during login even when a release is pending.
                updateReminder?.takeUnless { loginVisible }?.let { release ->
                    UpdateBanner(release, hideKeyboard, this@MainActivity)
                }
            }
        }

        // The state is rebuilt from activity fields on every recomposition. The editor text uses
        // the updater's display version when there is one, and the Kernel label otherwise. A
        // pending editor update shows its pending name or its first seven characters.
        if (shellReady && nativeNav.settingsOpen) {
            ShellSurface {
                NativeSettings(
                    state = SettingsState(
                        account = nativeNav.account,
                        appearance = appearanceMode,
                        themeBusy = themeBusy,
                        sync = syncState,
                        editor = FEUpdates.updater?.displayVersion
                            ?: Kernel.label(ClientBuild.current(null), editorBuild.commit, true),
                        checking = checkingUpdate || checkingKernel,
                        checkLines = UpdateCheckText.lines(updateMessage, kernelMessage),
                        lastCheck = UpdateCheckText.lastChecked(lastUpdateAt),
                        release = availableRelease,
                        canSignOut = !signingOut && !actionBusy && !attachmentDownloads.busy,
                        probing = profileProbeRunning || cleanupFailed,
                        canRecover = !profileProbeRunning && !recovering && !recoveryTesting,
                        fePending = fePending?.let { FEUpdates.updater?.pendingName ?: it.take(7) },
                        feSwitching = feSwitching,
                        feMessage = feMessage,
                        apk = apkState,
                    ),
                    actions = SettingsActions(
                        close = { goBack(this) },
                        appearance = changeAppearanceRef(),
                        checkUpdate = { checkForUpdateManual(this) },
                        openDownload = openDownloadPageRef(),
                        copyDiagnostics = copyDiagnosticsRef(),
                        signOut = { showSignOutConfirm(this) },
                        checkSaved = checkSavedRef(),
                        probeStorage = probeStorageRef(),
                        probeLogin = { startProfileProbe(this) },
                        testRecovery = { showRecoveryConfirm(this) },
                        feUseNow = { switchFe(this) },
                        apk = apkActions(availableRelease),
                    ),
                )
            }
        }
    }

    /*
     * Connects the shell's back button, tab bar and sidebar drawer to one NativeNavigation instance
     * owned by the activity. Back presses go to loginBack first, and it only calls the given fallback
     * when the login panel is hidden. Most navigation paths hide the keyboard before changing pane.
     * The drawer sheet wraps every sidebar callback so that the keyboard hides, then navigation runs,
     * then the drawer closes in a coroutine.
     */
    // Closes the editor controls, drops focus and tells the web side to hide the keyboard.
    private fun hideEditorKeyboard(focusManager: FocusManager) {
        closeEditorControls()
        focusManager.clearFocus()
        keyboardAction("hide")
    }

    // Back: settings first, then the web overlay over a page, otherwise hide the keyboard and go back.
    private fun shellBack(hideKeyboard: () -> Unit) {
        // Settings is checked first, so back from settings never dismisses the overlay or hides
        // the keyboard.
        if (nativeNav.settingsOpen) {
            nativeNav.back()
        } else if (webOverlay && nativeNav.pane == NativePane.PAGE) {
            dismissWebOverlay()
        } else {
            hideKeyboard()
            nativeNav.back()
        }
    }

    // Back while the login panel is shown cancels it, unless a transfer is running.
    private fun loginBack(fallback: () -> Unit) {
        if (loginVisible) {
            // Copying to a local lets the null check smart-cast the mutable property.
            val login = login
            // While a transfer runs, back is consumed with no effect: the panel stays open and the
            // fallback is not called.
            if (login == null || !login.transferring) {
                closeLogin()
                status = "已取消登录"
            }
        } else {
            fallback()
        }
    }

    private fun openDrawerAsync(scope: CoroutineScope, drawerState: DrawerState) {
        // open() is a suspend function, so it is launched in the caller's scope instead of being
        // called directly.
        scope.launch { drawerState.open() }
    }

    private fun selectTabFromBar(hideKeyboard: () -> Unit, index: Int) {
        hideKeyboard()
        nativeNav.selectTab(index)
    }

    @Composable
    private fun ShellDrawerSheet(
        drawerState: DrawerState,
        hideKeyboard: () -> Unit,
        scope: CoroutineScope,
        showSidebar: Boolean
    ) {
        ModalDrawerSheet(
            drawerState = drawerState,
            modifier = Modifier.width(320.dp),
            drawerContainerColor = LocalShellColors.current.sidebar,
            drawerContentColor = MaterialTheme.colorScheme.onSurface
        ) {
            // Every sidebar action hides the keyboard, runs, then closes the drawer.
            val closeThen: (() -> Unit) -> Unit = remember(hideKeyboard, scope, drawerState) {
                { action ->
                    hideKeyboard()
                    action()
                    // The close is launched after the action, so navigation has already changed
                    // while the drawer animates shut.
                    scope.launch { drawerState.close() }
                }
            }
            // When showSidebar is false, the sheet still shows as an empty 320 dp panel.
            if (showSidebar) {
                // Remembering with these keys keeps the callbacks the same objects across
                // recompositions, and they are rebuilt only when closeThen changes.
                val onTab = remember(closeThen, this@MainActivity) {
                    { index: Int -> closeThen { nativeNav.selectTab(index) } }
                }
                val onType = remember(closeThen, this@MainActivity) {
                    { item: NativeType -> closeThen { nativeNav.showType(item) } }
                }
                val onRow = remember(closeThen, this@MainActivity) {
                    { row: NativeRow -> closeThen { nativeNav.openFromSidebar(row) } }
                }
                val onDay = remember(closeThen, this@MainActivity) {
                    { date: LocalDate -> closeThen { nativeNav.openDay(date) } }
                }
                val onSettings = remember(closeThen, this@MainActivity) {
                    { closeThen { nativeNav.openSettings() } }
                }
                // The sidebar receives its own private preferences file, named "sidebar".
                NativeSidebar(
                    nativeNav,
                    getSharedPreferences("sidebar", MODE_PRIVATE),
                    onTab,
                    onType,
                    onRow,
                    onDay,
                    onSettings
                )
            }
        }
    }

    @Composable
    private fun ShellSurface(content: @Composable () -> Unit) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = content
        )
    }

    /*
     * Composable pieces of the main screen's top bar and its native pane, plus small companion helpers
     * for click handling. Each piece reads the activity's state (status, error, front-end version
     * flags, login session, create and navigation objects) and sends clicks back to activity methods.
     * Pane handlers and the companion helpers run the caller's callback first and then act, such as
     * navigating, opening the page menu or closing the drawer.
     */
    @Composable
    private fun statusText(activity: MainActivity) {
        Text(
            text = activity.status,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    @Composable
    private fun cancelLoginButton(activity: MainActivity) {
        // Keyed on the activity, so the same lambda is reused across recompositions.
        val onClick = remember(activity) {
            {
                // The session is closed before the status text is replaced.
                activity.closeLogin()
                activity.status = "\u5df2\u53d6\u6d88\u767b\u5f55"
            }
        }
        // Disabled only while the session reports transferring == true. A null session compares as
        // not true and leaves the button enabled.
        ShellIconButton(
            icon = R.drawable.ms_close,
            description = "\u53d6\u6d88\u767b\u5f55",
            enabled = activity.login?.transferring != true,
            onClick = onClick
        )
    }

    @Composable
    private fun titleAndStatus(activity: MainActivity) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "cando-os",
                style = MaterialTheme.typography.titleMedium
            )
            // When the front end is current, a non-null error takes the place of the status. When
            // it is outdated, "stopped" shows the restart hint and any other catch-up state, null
            // included, shows the upgrading text.
            val status = if (!activity.feOutdated) {
                activity.error ?: activity.status
            } else {
                when (activity.feCatchUpState) {
                    "stopped" -> "重开一下 App，就能用上新版本"
                    else -> "正在升级到新版本…"
                }
            }
            Text(
                text = status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * 顶栏的登录入口：只在业务页存在且前端不是过期版本时显示，登出进行中时不可点。
     */
    @Composable
    private fun RowScope.loginAction(activity: MainActivity) {
        if (activity.business != null && !activity.feOutdated) {
            val onClick = remember(activity) {
                {
                    activity.beginLogin()
                }
            }
            TextButton(
                enabled = !activity.signingOut,
                onClick = onClick,
                content = { Text("登录") }
            )
        }
    }

    @Composable
    private fun paneContent(
        holder: SaveableStateHolder,
        activity: MainActivity,
        hideKeyboard: () -> Unit
    ) {
        // Saved state is keyed by pane name, so each pane restores its own state when the user
        // switches back to it.
        holder.SaveableStateProvider(activity.nativeNav.pane.name) {
            val nativeNav = activity.nativeNav
            // Creation is offered only while no create request is running, so a second request
            // cannot start on top of the first.
            val canCreate = !activity.create.busy
            // On success the callback runs before the created item opens by id and title. A
            // failure message goes to the diagnostic display instead.
            val onCreateSearch = remember(activity, hideKeyboard) {
                { search: SearchCreate ->
                    activity.create.createFromSearch(
                        search,
                        { ref: CreateRef ->
                            hideKeyboard()
                            activity.nativeNav.openCreated(ref.id, ref.title)
                        },
                        { message: String -> activity.diagnostic = message }
                    )
                }
            }
            // The callback runs before the picked row is opened, matching the create path.
            val onPick = remember(hideKeyboard, activity) {
                { row: NativeRow ->
                    hideKeyboard()
                    activity.nativeNav.open(row)
                }
            }
            NativeCollectionScreen(
                nav = nativeNav,
                canCreate = canCreate,
                onCreateFromSearch = onCreateSearch,
                onPick = onPick
            )
        }
    }

    companion object {
        private fun clearReadingMode(activity: MainActivity) {
            activity.requestReadingMode(false)
        }

        private fun openDayFromPicker(function: () -> Unit, activity: MainActivity, date: LocalDate) {
            function()
            activity.nativeNav.openDay(date)
        }

        private fun openPageMenuFrom(function: () -> Unit, activity: MainActivity) {
            function()
            activity.openPageMenu()
        }

        /**
         * Delegates to setShellFlag with the value fixed to true.
         */
        private fun setShellFlagOn(state: MutableState<Boolean>) {
            setShellFlag(state, true)
        }

        private fun setShellFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }

        private fun launchDrawerClose(
            function: () -> Unit,
            scope: CoroutineScope,
            state: DrawerState
        ) {
            function()
            // DrawerState.close suspends, so it is launched in the given scope after the callback
            // has already run.
            scope.launch { state.close() }
        }
    }

    /*
     * Hosts small composables and helpers of the Compose shell around NativeNavigation; the composables
     * read its opening and failure state. The small helpers run a caller's onDone callback before they
     * trigger an action on the activity. The two asynchronous actions, the profile probe and the
     * frontend switch, set a busy flag before they start and clear it in their completion callback.
     */
    @Composable
    private fun ShellBody(activity: MainActivity) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // While opening is true, only a spinner shows. Otherwise the failure text shows, or
            // "打开失败" when it is null, with a button that selects tab 1.
            if (activity.nativeNav.opening) {
                CircularProgressIndicator()
            } else {
                Text(activity.nativeNav.failure ?: "打开失败")
                TextButton(onClick = { activity.nativeNav.selectTab(1) }) {
                    backToNoteListText()
                }
            }
        }
    }

    @Composable
    private fun UpdateBanner(release: AndroidRelease, onDone: () -> Unit, activity: MainActivity) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("新版本 ${release.name}", modifier = Modifier.weight(1f), maxLines = 2)
            // Runs onDone first, then opens settings, and only then dismisses the reminder for
            // this release.
            TextButton(onClick = { onDone(); activity.nativeNav.openSettings(); activity.dismissUpdateReminder(release) }) {
                viewText()
            }
            TextButton(onClick = { activity.dismissUpdateReminder(release) }) { laterText() }
        }
    }

    /**
     * Each of these helpers invokes onDone before the navigation call, so the caller's callback
     * always runs before the action.
     */
    private fun runThenOpenCreate(onDone: () -> Unit, activity: MainActivity) { onDone(); activity.openCreate() }
    private fun runThenOpenCreateOther(onDone: () -> Unit, activity: MainActivity) { onDone(); activity.openCreate() }
    private fun runThenShowJump(onDone: () -> Unit, activity: MainActivity) { onDone(); activity.nativeNav.showJump() }
    private fun runThenSelectTab(onDone: () -> Unit, activity: MainActivity, index: Int) { onDone(); activity.nativeNav.selectTab(index) }
    private fun hideSheet(sheetOpen: MutableState<Boolean>) = setSheetVisible(sheetOpen, false)
    private fun hideSheetAgain(sheetOpen: MutableState<Boolean>) = setSheetVisible(sheetOpen, false)
    private fun setSheetVisible(state: MutableState<Boolean>, v: Boolean) { state.value = v }
    private fun goBack(activity: MainActivity) = activity.nativeNav.back()
    private fun checkForUpdateManual(activity: MainActivity) = activity.checkForUpdate(manual = true)
    private fun showSignOutConfirm(activity: MainActivity) { activity.signOutConfirm = true }
    /**
     * The running flag and the progress message are set before start(). The callback swaps in the
     * result message, clears the flag and drops the reference.
     */
    private fun startProfileProbe(activity: MainActivity) {
        activity.profileProbeRunning = true;
        activity.diagnostic = "正在检查临时容器隔离…"
        val probe = ProfileDiagnostics(activity) { message -> activity.diagnostic = message; activity.profileProbeRunning = false; activity.profileProbe = null }; activity.profileProbe = probe; probe.start()
    }
    private fun showRecoveryConfirm(activity: MainActivity) { activity.recoveryConfirm = true }
    /**
     * Clears any earlier message before switching. On success it navigates back. On failure it
     * shows a message saying that unsaved changes block the switch for now.
     */
    private fun switchFe(activity: MainActivity) {
        activity.feSwitching = true;
        activity.feMessage = ""
        activity.switchToNewFe { ok -> activity.feSwitching = false; if (ok) activity.nativeNav.back() else activity.feMessage = "还有改动没保存好，这次先不换，稍后再试。下次打开 App 时也会自动换上。" }
    }
    private fun recoverBusinessAction(activity: MainActivity) = activity.recoverBusiness()
    private fun isWebViewFeatureSupported(feature: String): Boolean = WebViewFeature.isFeatureSupported(feature)


    /*
     * Renders the activity's modal layer, where each dialog, sheet or menu appears while its state
     * field is non-null or true. The block, format, link, attachment and page menu sections hand
     * their picks to the handlers below; the confirmation dialogs and the create sheet follow.
     * Hosts the shell's confirmation dialogs and the create sheet, all driven by
     * state held on the activity. Each dialog is shown only while its flag or target is set, and its
     * cancel button clears that state. While the matching busy flag is true, both buttons are disabled
     * and outside dismissal is ignored, so an action already running stays on screen. Picking a
     * form goes through create, and a finished item is handed to nativeNav by its id and title.
     */
  @Composable
  private fun ShellDialogs() {
    editorBlock?.let { block ->
      EditorActionDialog(
        "块操作",
        block.items,
        ::onBlockMenuDismiss,
        { action -> onBlockAction(block, action) }
      )
    }
    formatChoices?.let { choices ->
      EditorActionDialog(
        "文字格式",
        choices,
        ::onFormatDismissed,
        { choice -> onFormatChoice(choices, choice) }
      )
    }
    if (linkEditor) {
      AlertDialog(
        onDismissRequest = ::onLinkDismiss,
        confirmButton = { linkConfirmButton() },
        dismissButton = { linkCancelButton() },
        title = textLinkText,
        text = { linkEditorField() }
      )
    }
    // The captured name is both shown as the dialog text and used as the suggested file name.
    attachmentChoice?.let { attachment ->
      AlertDialog(
        onDismissRequest = ::onAttachmentDismiss,
        confirmButton = { saveButton(attachment) },
        dismissButton = { attachmentRow() },
        title = attachmentReadyText,
        text = { attachmentLabel(attachment) }
      )
    }
    // For example, if a step is set while loginVisible is true, no sheet appears until the
    // login view is hidden and ready is true.
    if (create.step != null && ready && !loginVisible) {
      CreateSheet()
    }
    menuInfo?.let { menu ->
      NativePageMenu(
        menu,
        nativeNav.dayNavigation,
        nativeNav.favorite,
        menuConflicts,
        readingMode,
        ::onMenuInfoDismiss,
        ::onToggleFavorite,
        ::onToggleReading,
        pageActionRef(),
        ::onCopyLink,
        ::onShareLink,
        copyNoteTextRef(),
        exportMarkdownRef(),
        shareMarkdownRef()
      ) { onTrashMenu(menu) }
    }
    // trashTarget pairs the note id passed to trashNote with the title quoted in the prompt; the
    // dialog exists only while it is non-null.
    trashTarget?.let { target ->
      AlertDialog(
        onDismissRequest = ::onTrashDismiss,
        title = moveToTrashQuestionText,
        confirmButton = {
          TextButton(onClick = { trashNote(target.first) }, enabled = !actionBusy) {
            Text(if (actionBusy) "正在处理…" else "移到回收站")
          }
        },
        dismissButton = {
          TextButton(onClick = { trashTarget = null }, enabled = !actionBusy) {
            Text("取消")
          }
        },
        text = { Text("将“${target.second}”移到回收站。需要恢复时，请在电脑端操作。") }
      )
    }

    // The prompt warns that unuploaded content blocks sign-out and that the phone's note copies
    // are cleared; once signingOut is true, a progress message replaces it and both buttons lock.
    if (signOutConfirm) {
      AlertDialog(
        title = logoutText,
        onDismissRequest = { if (!signingOut) signOutConfirm = false },
        confirmButton = {
          TextButton(onClick = { signOut() }, enabled = !signingOut) {
            Text("退出登录")
          }
        },
        dismissButton = {
          TextButton(onClick = { signOutConfirm = false }, enabled = !signingOut) {
            Text("取消")
          }
        },
        text = {
          Text(
            if (signingOut) "正在保存并确认上传状态…"
            else "未上传的内容会阻止退出。确认退出后会清理手机上的笔记副本。"
          )
        }
      )
    }

    // This dialog is gated by recoveryTesting in the same way; its text says recovery stops the
    // editor process and keeps local data.
    if (recoveryConfirm) {
      AlertDialog(
        title = testEditorRecoveryText,
        onDismissRequest = { if (!recoveryTesting) recoveryConfirm = false },
        confirmButton = {
          TextButton(onClick = { testRecovery() }, enabled = !recoveryTesting) {
            Text("确认恢复")
          }
        },
        dismissButton = {
          TextButton(onClick = { recoveryConfirm = false }, enabled = !recoveryTesting) {
            Text("取消")
          }
        },
        text = {
          Text(
            if (recoveryTesting) "正在确认内容已写入手机…"
            else "确认保存成功后会停止编辑器进程并恢复页面，不清除本机数据。"
          )
        }
      )
    }
  }

  private fun openCreate() {
    // Whitespace-only captureText counts as absent, because isNotBlank returns false for it.
    create.open(captureText.isNotBlank())
  }

  fun openCreated(made: CreateRef) {
    nativeNav.openCreated(made.id, made.title)
  }

  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  private fun CreateSheet() {
    // ctx holds the activity so its members stay reachable inside the sheet lambda.
    val ctx = this
    ModalBottomSheet(
      onDismissRequest = { if (!ctx.actionBusy) ctx.create.close() },
      sheetState = rememberModalBottomSheetState(true)
    ) {
      createSheetContent(ctx)
    }
  }

    /*
     * Wires the callbacks and small Compose pieces of the activity's editor and page dialogs: the
     * block menu, format choices, the link editor, the attachment save or share choice, the page info
     * menu and the trash confirmation. A downloaded attachment goes one of two ways. Saving launches
     * the system create-document picker, and its result is written through
     * attachmentDownloads.save(uri). Sharing hands the finished file to shareFile. Every cancel or
     * failure path calls save(null), the same call the picker result makes when the user backs out.
     */
    private fun onBlockMenuDismiss() { closeEditorControls() }
    private fun onBlockAction(menu: EditorBlockMenu, action: String) = blockAction(menu, action)
    private fun onFormatDismissed() { formatChoices = null; returnEditorFocus() }
    private fun onFormatChoice(choices: List<EditorMenuItem>, action: String) {
        // Actions no current choice permits are ignored, and the menu stays open.
        if (choices.any { it.permits(action) }) {
            formatChoices = null
            formatAction(action)
        }
    }
    private fun onLinkDismiss() { linkEditor = false; returnEditorFocus() }
    @Composable
    private fun linkEditorField() {
        OutlinedTextField(
            linkText, { linkText = it },
            placeholder = { Text("链接地址") }, singleLine = true,
        )
    }
    @Composable
    private fun linkConfirmButton() {
        TextButton({ linkEditor = false; formatAction("link", linkText) }) { Text("确定") }
    }
    @Composable
    private fun linkCancelButton() {
        TextButton({ linkEditor = false; returnEditorFocus() }) { Text("取消") }
    }

    private fun onAttachmentDismiss() { attachmentChoice = null; attachmentDownloads.save(null) }
    @Composable
    private fun attachmentLabel(text: String) = Text(text)
    @Composable
    private fun saveButton(name: String) {
        TextButton({
            attachmentChoice = null
            // launch can throw. The pending download then gets the same save(null) as a cancelled
            // picker, and an error is shown.
            runCatching { saveAttachment.launch(name) }.onFailure {
                attachmentDownloads.save(null)
                diagnostic = "无法打开保存窗口，请重试"
            }
        }) { Text("保存到手机") }
    }
    @Composable
    private fun attachmentRow() {
        Row {
            TextButton({
                attachmentChoice = null
                // Read before the asynchronous share so the callback sees the value from when the
                // user tapped.
                val epoch = loginEpoch
                attachmentDownloads.share { file ->
                    // A finished download is only shared while the same login is still active; otherwise its folder is removed.
                    if (isDestroyed || !ready || loginEpoch != epoch)
                        file.parentFile?.deleteRecursively()
                    else shareFile(file, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                }
            }) { Text("分享给其他应用") }
            TextButton({ attachmentChoice = null; attachmentDownloads.save(null) }) { Text("取消") }
        }
    }

    private fun onMenuInfoDismiss() { menuInfo = null }
    private fun onToggleFavorite() = nativeNav.toggleFavorite()
    private fun onToggleReading() {
        menuInfo = null
        // A null reading mode counts as off, so the first toggle turns it on.
        val next = readingMode != true
        requestReadingMode(next)
    }
    private fun onCopyLink() { transferLink(false) }
    private fun onShareLink() { transferLink(true) }
    /**
     * Only acts when a menu target exists and PageCommands allows trashing. It stores the id with
     * the note's title, or a default label, then closes the info menu.
     */
    private fun onTrashMenu(info: JSONObject) { menuId?.takeIf { PageCommands.canTrash(info, nativeNav.dayNavigation) }?.let { trashTarget = it to info.optString("title", "这篇笔记"); menuInfo = null } }
    /**
     * The confirmation cannot be dismissed while an action is running.
     */
    private fun onTrashDismiss() { if (!actionBusy) trashTarget = null }

    /*
     * Runs the app's main activity. It renders the create sheet by the current create step and keeps
     * the inbox capture text, saving it to the draft store after a pause in typing. VIEW intents
     * become either a pending note link or a pending Today flag, never both. onSaveInstanceState
     * writes those flags, the attachment download state, the export flag and the draft into the
     * bundle, and it saves the draft before reading captureText.
     */
  @Composable
  private fun createSheetContent(
      activity: MainActivity) {
    // Each of the three known steps has its own form, and every other step falls through to the
    // menu, whose callback closes the sheet and switches to tab 0.
    when (activity.create.step) {
      CreateStep.INBOX -> activity.CaptureForm()
      CreateStep.NOTE -> NoteCreateForm(activity.create, activity.noteCreatedOpener())
      CreateStep.TASK -> TaskCreateForm(activity.create, activity.taskCreatedOpener())
      else ->
          CreateMenu(activity.create) {
            activity.create.close()
            activity.nativeNav.selectTab(0)
          }
    }
  }

  @Composable
  private fun CaptureForm() {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the form enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { requestCaptureFocus(focus) }
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .imePadding()
                .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
          CreateHeader(
              "Inbox",
              "\u8ffd\u52a0\u5230\u4eca\u5929\u7684\u65e5\u8bb0",
              if (actionBusy) "\u6b63\u5728\u4fdd\u5b58" else "\u4fdd\u5b58\u5230\u4eca\u5929",
              captureText.isNotBlank(),
              actionBusy,
              { create.back() },
              { capture() })
          TextField(
              value = captureText,
              onValueChange = {
                if (it.length <= 20_000) {
                  captureText = it
                  // Persist it, debounced, so a process kill mid-edit
                  // loses nothing typed.
                  main.removeCallbacks(persistDraft)
                  // Removing before posting restarts the 350 ms wait on every keystroke, so typing
                  // every 100 ms saves only once, 350 ms after the last key.
                  main.postDelayed(persistDraft, 350)
                }
              },
              modifier =
                  Modifier.fillMaxWidth()
                      .heightIn(min = 160.dp, max = 320.dp)
                      .focusRequester(focus),
              enabled = !actionBusy,
              placeholder = { Text("\u5199\u70b9\u4ec0\u4e48\u2026") },
              colors =
                  TextFieldDefaults.colors(
                      focusedIndicatorColor = Color.Transparent,
                      unfocusedIndicatorColor = Color.Transparent,
                      disabledIndicatorColor = Color.Transparent,
                      focusedContainerColor = Color.Transparent,
                      unfocusedContainerColor = Color.Transparent,
                      disabledContainerColor = Color.Transparent),
          )
          // Shown below the field only while captureError is non-null.
          captureError?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.error)
          }
        }
  }

  /** The note deep-link a VIEW intent carries, if any. */
  private fun linkFrom(intent: Intent?): Pair<String, String?>? =
      intent?.takeIf { it.action == Intent.ACTION_VIEW }?.let { WebPolicy.noteLink(it.dataString) }

  /** Whether this intent is a VIEW of the Today link. */
  private fun todayFrom(intent: Intent?): Boolean =
      intent?.action == Intent.ACTION_VIEW && WebPolicy.isTodayLink(intent.dataString)

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this intent instead of the one that started the
    // activity.
    setIntent(intent)
    linkFrom(intent)?.let {
      pendingLink = it
      pendingToday = false
    }
    // This check runs after the note-link check, so if both matched, Today wins and the link is
    // cleared.
    if (todayFrom(intent)) {
      pendingToday = true
      pendingLink = null
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The link pair is stored as one app-link string, or null when nothing is pending.
    outState.putString("pending-link", pendingLink?.let { WebPolicy.appLink(it.first, it.second) })
    outState.putBoolean("pending-today", pendingToday)
    outState.putString("attachment-choice", attachmentChoice)
    outState.putString("attachment-name", attachmentDownloads.name)
    outState.putString("attachment-token", attachmentDownloads.token)
    outState.putBoolean("attachment-pending", attachmentDownloads.pending)
    outState.putBoolean("export-pending", exportPending)
    // Persist the draft before carrying it across the recreate.
    saveCaptureDraft()
    outState.putString("capture-draft", captureText)
    // Only records whether the inbox form was showing; any other create step is not stored in the
    // bundle.
    outState.putBoolean("capture-visible", create.step == CreateStep.INBOX)
    super.onSaveInstanceState(outState)
  }

    /*
     * Runs note actions from the native screen by sending named JSON commands through a ShellBridge
     * and handling each reply in a callback: saving diary text, reading page info and conflict counts,
     * trashing, copying and sharing notes. Most actions follow one order: check readiness, the busy
     * flag and that navigation still shows the target page; set busy; call the bridge; clear busy in
     * the callback; then check again that the activity, bridge and page are unchanged before touching
     * the UI. menuId ties menu actions to the page the menu was opened for. The capture draft is
     * stored per user id, and a storage failure blocks capture until a later read or write succeeds.
     */
    /**
     * If reading the prefs throws, the failure flag is set and an error shown; a missing id
     * returns with no draft loaded. A second call for the same owner skips the read. The stored
     * draft fills the field only when the field is empty, so text already typed is kept.
     */
    private fun restoreCaptureDraft() {
        val owner = runCatching {
            getSharedPreferences("business-identity", MODE_PRIVATE).getString("user-id", null)
        }.getOrElse {
            draftStorageFailed = true; captureError = "账号隔离信息暂时无法读取，请保留应用数据"; return
        } ?: return
        if (draftOwner == owner) return
        runCatching { captureDraft.read(owner) }.onSuccess {
            draftOwner = owner; draftStorageFailed = false
            if (captureText.isEmpty()) captureText = it
        }.onFailure { draftStorageFailed = true; captureError = "草稿暂时无法读取，请保留应用数据并反馈" }
    }

    /**
     * Returns whether the text was written under draftOwner. With no owner it returns true only
     * for an empty field, because then there is nothing to lose.
     */
    private fun saveCaptureDraft(): Boolean {
        main.removeCallbacks(persistDraft)
        val owner = draftOwner ?: return captureText.isEmpty()
        return runCatching { captureDraft.write(owner, captureText) }.onSuccess {
            draftStorageFailed = false
        }.onFailure {
            draftStorageFailed = true; captureError = "草稿未能保存到手机，请勿关闭应用"
        }.isSuccess
    }

    /**
     * On success the field is cleared and the empty draft saved; if that save fails, a warning
     * takes the place of the cleared error. On failure the text and the draft are both kept.
     */
    private fun capture() {
        if (!ready || actionBusy || captureText.isBlank() || draftStorageFailed) return
        val current = bridge ?: return
        actionBusy = true
        current.call("capture", JSONObject().put("text", captureText)) { result ->
            actionBusy = false
            if (result.isSuccess) {
                captureText = ""; saveCaptureDraft()
                captureError = if (draftStorageFailed) "日记已保存，但草稿清理失败，请勿重复提交" else null
                create.close(); diagnostic = "已保存到今天的日记"
            } else {
                captureError = "未能确认保存，草稿已保留；请先查看今天日记，避免重复提交"
            }
        }
    }

    private fun openPageMenu() {
        val id = nativeNav.currentId ?: return
        if (!ready || actionBusy || nativeNav.opening || nativeNav.failure != null) return
        val current = bridge ?: return
        actionBusy = true
        current.call("pageInfo", JSONObject().put("id", id)) { result ->
            actionBusy = false
            // The reply is dropped if the pane or page changed while the call was pending.
            if (!ready || nativeNav.pane != NativePane.PAGE || nativeNav.currentId != id) return@call
            menuId = id
            // Info marked deleted is treated the same as no info.
            menuInfo = (result.getOrNull() as? JSONObject)?.takeIf { !it.optBoolean("deleted") }
            menuConflicts = 0
            if (menuInfo == null) {
                diagnostic = "无法读取笔记信息，请稍后重试"
                return@call
            }
            val bridge = bridge ?: return@call
            // Conflicts are requested only after valid info arrives, and applied only if the menu
            // still belongs to this id; a non-number reply counts as 0.
            bridge.call("pageConflicts", JSONObject().put("id", id)) { conflict ->
                if (menuId == id && menuInfo != null) menuConflicts = (conflict.getOrNull() as? Number)?.toInt() ?: 0
            }
        }
    }

    private fun requestReadingMode(on: Boolean) {
        if (ready) bridge?.call("setReadingMode", JSONObject().put("on", on))
    }

    /**
     * The menu info is cleared before the checks, so the menu closes even when the action is
     * refused; id is put into the caller's args object.
     */
    fun pageAction(name: String, args: JSONObject) {
        val id = menuId ?: return
        menuInfo = null
        if (!ready || nativeNav.currentId != id || actionBusy) return
        val current = bridge ?: return
        actionBusy = true
        current.call(name, args.put("id", id)) { result ->
            actionBusy = false
            if (result.isFailure) diagnostic = "操作未完成，请稍后重试"
        }
    }

    private fun transferLink(share: Boolean) {
        val id = menuId ?: return
        // With no link, the method returns before the menu info is cleared.
        val url = PageCommands.link(id) ?: return
        menuInfo = null
        if (!ready || nativeNav.currentId != id || actionBusy) return
        runCatching {
            if (share) startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "分享笔记链接"))
            else {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("笔记链接", url))
                diagnostic = "已复制链接"
            }
        }.onFailure { diagnostic = if (share) "无法打开系统分享，请使用复制链接" else "复制失败，请重试" }
    }

    fun copyNoteText() {
        val id = menuId ?: return
        val current = bridge ?: return
        menuInfo = null
        if (!ready || nativeNav.currentId != id || actionBusy) return
        actionBusy = true
        current.call("pageMarkdown", JSONObject().put("id", id)) { result ->
            actionBusy = false
            // The reply is dropped if the activity was destroyed or the bridge replaced during the
            // call.
            if (isDestroyed || this.bridge !== current || !ready) return@call
            val document = MarkdownDocument.parse(result.getOrNull())
            if (document == null) diagnostic = "暂时无法复制，请等待笔记保存后重试"
            else if (!PageCommands.copyable(document.text)) diagnostic = "这篇笔记较大，请使用 Markdown 文件导出"
            else runCatching {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("笔记全文", document.text))
                diagnostic = "已复制全文（Markdown）"
            }.onFailure { diagnostic = "复制失败，请使用 Markdown 文件导出" }
        }
    }

    private fun trashNote(id: String) {
        val current = bridge ?: return
        // Trashing needs the page pane showing this id outside day navigation; otherwise only the
        // trash target is cleared.
        if (!ready || actionBusy || nativeNav.currentId != id || nativeNav.pane != NativePane.PAGE || nativeNav.dayNavigation) {
            trashTarget = null
            return
        }
        actionBusy = true
        current.call("pageTrash", JSONObject().put("id", id)) { result ->
            actionBusy = false
            trashTarget = null
            if (isDestroyed || this.bridge !== current || !ready) return@call
            if (result.isSuccess) {
                // Removes the saved last-note entry if it points at the trashed page.
                if (navigation.getString("last-note", null) == id) navigation.edit().remove("last-note").apply()
                nativeNav.selectTab(1)
                diagnostic = "已移到回收站，可在电脑端恢复"
            } else {
                diagnostic = "未能确认移到回收站，请查看笔记状态后再操作"
            }
        }
    }

    private fun shareFile(file: File, mime: String) {
        runCatching {
            // The URI comes from the "$packageName.exports" authority; clipData plus the
            // read-grant flag let the chosen app read it. On failure the file's parent directory
            // is deleted.
            val uri = FileProvider.getUriForFile(this, "$packageName.exports", file)
            val intent = Intent(Intent.ACTION_SEND).setType(mime).putExtra(Intent.EXTRA_STREAM, uri)
            intent.clipData = ClipData.newRawUri("分享文件", uri)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(intent, "分享文件"))
        }.onFailure {
            file.parentFile?.deleteRecursively()
            diagnostic = "无法打开文件分享，请使用保存到手机"
        }
    }

    fun shareMarkdown() {
        val currentEpoch = loginEpoch
        val id = menuId ?: return
        val current = bridge ?: return
        menuInfo = null
        if (!ready || actionBusy || nativeNav.currentId != id) return
        actionBusy = true
        current.call("pageMarkdown", JSONObject().put("id", id)) { result ->
            val document = MarkdownDocument.parse(result.getOrNull())
            // Busy is cleared here on early exit; otherwise it stays set until the background
            // write finishes.
            if (document == null || !ready || this.bridge !== current || isDestroyed) {
                actionBusy = false; diagnostic = "无法准备分享，请等待笔记保存后重试"; return@call
            }
            // Write the export off the main thread; share it only if the session is still the same.
            Thread {
                // The text is encoded as UTF-8 and written under cacheDir; use closes the stream
                // even if create throws.
                val saved = runCatching {
                    document.text.toByteArray(Charsets.UTF_8).inputStream().use {
                        SharedFiles(cacheDir).create(document.name, it)
                    }
                }
                // The busy flag is cleared on the main thread whatever the outcome.
                main.post {
                    actionBusy = false
                    saved.onSuccess { file ->
                        if (!isDestroyed && ready && this.bridge === current && this.loginEpoch == currentEpoch) shareFile(file, "text/markdown") else file.parentFile?.deleteRecursively()
                    }.onFailure { diagnostic = "无法准备分享文件，请重试" }
                }
            }.start()
        }
    }

    /*
     * Hosts the main editor: a JavaScript-enabled WebView with its own profile, injected startup
     * scripts and a message channel, plus the file picker and Markdown export that run through
     * Android's activity-result launchers. Page messages go to receiveBusinessMessage. Shared flags
     * such as ready, actionBusy, the login epoch and the pending file callback link the web-view
     * callbacks to the launcher results. Each new page load resets them and invalidates the bridge, and a render-process crash leads to a delayed rebuild.
     */
	fun exportMarkdown() {
		// The menu target is read and the menu closed even when the export is then refused.
		val menuId = this.menuId ?: return
		menuInfo = null
		// Export is refused unless the menu still points at the page currently shown.
		if (!ready || actionBusy || nativeNav.currentId != menuId) return
		val bridge = this.bridge ?: return
		val loginEpoch = this.loginEpoch
		// Set before the asynchronous call; every exit from the callback below must clear it.
		actionBusy = true
		bridge.call("pageMarkdown", JSONObject().put("id", menuId)) { result ->
			val document = MarkdownDocument.parse(result.getOrNull())
			// Drop the reply if the activity, the editor or the login changed while it was pending
			if (isDestroyed || this.bridge !== bridge || this.loginEpoch != loginEpoch) {
				actionBusy = false
				return@call
			}
			if (document == null || !ready) {
				actionBusy = false
				diagnostic = "暂时无法导出，请等待笔记保存后重试"
				return@call
			}
			runCatching {
				// The text goes to a temporary file first, and the save-result callback copies it
				// to the chosen uri.
				exportFile.writeText(document.text, Charsets.UTF_8)
				// Must be true before launch, so a recreated activity keeps the temporary file.
				exportPending = true
				exportDocument.launch(document.name)
			}.onFailure {
				exportPending = false
				exportFile.delete()
				actionBusy = false
				diagnostic = "无法打开保存窗口，请重试"
			}
		}
	}

	/**
	 * Builds the editor WebView and wires all its handlers; the bridge and the downloads must
	 * exist before the page sends messages.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private fun makeBusiness(): WebView {
		val bundle = BundleLoader(this)
		val web = BusinessWebView(this)
		// A named profile keeps this view's cookies and storage apart from other WebViews.
		WebViewCompat.setProfile(web, WebPolicy.BUSINESS_PROFILE)
		bridge = ShellBridge(web)
		web.settings.apply {
			javaScriptEnabled = true
			domStorageEnabled = true
			userAgentString = UserAgent.web(userAgentString)
			allowFileAccess = false
			allowContentAccess = true
			setSupportMultipleWindows(false)
		}
		WebViewCompat.getProfile(web)
			.cookieManager
			.setAcceptThirdPartyCookies(web, false)
		ServiceWorkers.block(web)
		// Only pages from the listed origin can post to the candoAndroid object.
		WebViewCompat.addWebMessageListener(
			web,
			"candoAndroid",
			setOf(WebPolicy.ORIGIN),
		) { view, message, sourceOrigin, isMainFrame, _ ->
			receiveBusinessMessage(view, message, sourceOrigin, isMainFrame)
		}
		// Document-start scripts run before the page's own scripts, only on the allowed origin, in
		// the order they are registered.
		assets.open("app/native-a1/navigation.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf(WebPolicy.ORIGIN))
		}
		assets.open("app/native-a1/download.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf(WebPolicy.ORIGIN))
		}
		assets.open("app/native-a1/appearance.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf(WebPolicy.ORIGIN))
		}
		// Tags the root element of the app page with shell attributes, including this run's
		// session id; if the element does not exist yet, a mutation observer retries and
		// disconnects once the tags are set.
		WebViewCompat.addDocumentStartJavaScript(
			web,
			"""
                (() => {
                  if (location.pathname !== '/app/' && location.pathname !== '/app/index.html') return;
                  const mark = () => {
                    if (!document.documentElement) return false;
                    document.documentElement.dataset.candoApp = 'android';
                    document.documentElement.dataset.appVersion = '${BuildConfig.VERSION_NAME}';
                    document.documentElement.dataset.candoAppVersion = '${BuildConfig.VERSION_NAME}+${BuildConfig.VERSION_CODE}';
                    document.documentElement.dataset.candoAppSession = '${runDiagnostics.session}';
                    document.documentElement.dataset.candoShellApi = '${FERules.SHELL_API}';
                    document.documentElement.dataset.candoSentryEnv = 'android-release';
                    return true;
                  };
                  if (!mark()) { const observer = new MutationObserver(() => { if (mark()) observer.disconnect(); }); observer.observe(document, {childList: true}); }
                })();
            """.trimIndent(),
			setOf(WebPolicy.ORIGIN),
		)
		assets.open("app/native-a1/offline.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf(WebPolicy.ORIGIN))
		}
		assets.open("app/native-a1/viewport.js").bufferedReader(Charsets.UTF_8).use { it.readText() }.also {
			WebViewCompat.addDocumentStartJavaScript(web, it, setOf(WebPolicy.ORIGIN))
		}
		web.webChromeClient = object : WebChromeClient() {
			override fun onShowFileChooser(
				view: WebView,
				filePathCallback: ValueCallback<Array<Uri>>,
				params: FileChooserParams,
			) = if (
				view == business &&
				WebPolicy.app(view.url.orEmpty())
			) {
				// Any earlier callback is answered with null before it is replaced.
				fileCallback?.onReceiveValue(null)
				fileCallback = filePathCallback
				try {
					files.launch(
						params.createIntent().addCategory(Intent.CATEGORY_OPENABLE),
					)
				} catch (_: ActivityNotFoundException) {
					runDiagnostics.record(
						RuntimeEvent.FILE_PICKER_UNAVAILABLE,
						SystemClock.elapsedRealtime(),
					)
					diagnostic = "当前设备没有可用的文件选择器"
					fileCallback = null
					filePathCallback.onReceiveValue(null)
				}
				// True means this code now owns the callback; false lets the WebView cancel the
				// chooser itself.
				true
			} else false
		}
		val businessCookies = WebViewCompat.getProfile(web).cookieManager
		web.webViewClient =
			object : WebViewClient() {
				override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
					// Every new page load clears editor state and cancels pending downloads, picks
					// and bridge calls, so nothing carries over from the old page.
					if (view == business) {
						runDiagnostics.record(RuntimeEvent.EDITOR_LOADING, SystemClock.elapsedRealtime())
						webOverlay = false
						attachmentDownloads.interrupt()
						ready = false
						accessGate = null
						feOutdated = false
						editing = false
						readingMode = null
						clearEditorControls()
						menuInfo = null
						trashTarget = null
						nativeNav.suspended()
						fileCallback?.onReceiveValue(null)
						fileCallback = null
						bridge?.invalidate()
					}
				}

				override fun onPageFinished(view: WebView, url: String) {
					// Boot monitoring only starts for app URLs.
					if (view == business && WebPolicy.app(url)) {
						watchBoot(view)
					}
				}

				override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
					if (view == business && request.isForMainFrame) {
						when {
							// Returning true for every other case stops the load: a login URL
							// starts the native login, and other links open outside only after a
							// user tap, once ready, with no login shown.
							WebPolicy.app(request.url.toString()) -> return false
							ExternalLinks.login(request.url.toString()) -> beginLogin()
							request.hasGesture() && ready && !loginVisible -> openExternalLink(request.url.toString())
							else -> diagnostic = "请点击正文中的链接打开"
						}
					}
					return true
				}

				override fun shouldInterceptRequest(view: WebView, request: WebResourceRequest): WebResourceResponse? {
					val scheme = request.url.scheme
					// Runs for every request, subframes included; local schemes always get a 403.
					if (scheme == "content" || scheme == "file") {
						return WebResourceResponse(
							"text/plain",
							"UTF-8",
							403,
							"Forbidden",
							emptyMap<String, String>(),
							"Blocked local navigation".toByteArray().inputStream(),
						)
					}
					if (request.isForMainFrame && !WebPolicy.app(request.url.toString())) {
						return WebResourceResponse(
							"text/plain",
							"UTF-8",
							403,
							"Forbidden",
							emptyMap<String, String>(),
							"Blocked navigation".toByteArray().inputStream(),
						)
					}
					// A main-frame load is refused with a 403 if the account binding cannot be
					// saved first.
					if (request.isForMainFrame && !bindBeforeOpen(businessCookies)) {
						stopUnboundEditor(view)
						return WebResourceResponse(
							"text/plain",
							"UTF-8",
							403,
							"Forbidden",
							emptyMap<String, String>(),
							"Account binding not saved".toByteArray().inputStream(),
						)
					}
					// Any other request is passed to the bundle loader.
					return bundle.intercept(request.url)
		}

				override fun onReceivedError(
					view: WebView,
					request: WebResourceRequest,
					failure: WebResourceError,
				) {
					// Only main-frame failures count, since a failed subresource leaves the page
					// usable.
					if (request.isForMainFrame) runOnUiThread {
						if (view == business) {
							runDiagnostics.record(RuntimeEvent.PAGE_LOAD_FAILED, SystemClock.elapsedRealtime())
							recovering = false
							error = "编辑器加载失败，请保留数据并重开应用"
						}
					}
				}

				override fun onRenderProcessGone(
					view: WebView,
					detail: RenderProcessGoneDetail,
				): Boolean {
					// Returning true for any view tells the system the crash was handled, so the
					// app process is not killed.
					if (view != business) return true
					runDiagnostics.record(RuntimeEvent.RENDERER_STOPPED, SystemClock.elapsedRealtime())
					dropBusiness(view)
					closeLogin(rendererGone = true)
					error = null
					diagnostic = "编辑器进程已停止，本机数据保留"
					// Recovery is automatic while the budget allows; after that the user must
					// retry by hand.
					if (recoveryBudget.allowAutomatic(SystemClock.elapsedRealtime())) {
						recovering = true
						status = "正在恢复编辑器…"
						// The editor is rebuilt after a half-second delay on the main looper, not
						// inside this callback.
						main.postDelayed({ recoverBusiness() }, 500L)
					} else {
						recovering = false
						error = "编辑器连续停止，已暂停自动恢复。可手动重试；请勿清除应用数据。"
					}
					return true
				}
			}
		return web
	}

    /*
     * Turns JSON messages posted from the embedded web editor into changes to the activity's native
     * state, status text, navigation and widget updates. It also signs the user out through the script
     * bridge and binds the signed-in account to stored identity preferences. Each message passes a
     * view, frame, origin and page check before it is parsed, then is dispatched on its "type" field.
     * The "ready" and "opening" messages bind the account first and stop the editor if that fails.
     * Sign-out is refused while drafts, pickers, busy actions or attachment saves are pending, and
     * stored identity is cleared only after the session cookie is confirmed gone.
     */
    // Handles a message posted by the business page through its web message listener;
    // only main-frame messages from the app origin on an app page are acted on.
    private fun receiveBusinessMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean) {
        // Trimming '/' lets the origin match with or without a trailing slash. A null page URL is
        // checked as an empty string.
        if (view == business && isMainFrame && sourceOrigin.toString().trimEnd('/') == WebPolicy.ORIGIN && WebPolicy.app(view.url ?: "")) {
            // Null or malformed data makes JSONObject throw, and runCatching turns that into an
            // early return, so the message is ignored.
            val value = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return
            // A missing type reads as an empty string, matches no branch and is ignored.
            when (value.optString("type")) {
                "attachment" -> if (ready && !loginVisible) attachmentDownloads.receive(view, value)
                "externalLink" -> if (ready && !loginVisible) openExternalLink(value.optString("url"))
                "format" -> editorFormat = EditorFormat.parse(value.optJSONObject("state"))
                "timeZone" -> applyTimeZone(if (value.isNull("zone")) null else value.optString("zone"))
                "haptic" -> if (ready && nativeNav.pane == NativePane.PAGE) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                "readingMode" -> readingMode = value.optBoolean("on")
                "webOverlay" -> webOverlay = value.optBoolean("open")
                "gate" -> { accessGate = value.optString("gate").ifEmpty { "unknown" }; fileCallback?.onReceiveValue(null); fileCallback = null; actionBusy = false; exportPending = false; runDiagnostics.record(RuntimeEvent.ACCESS_GATE, SystemClock.elapsedRealtime()); attachmentChoice = null; SharedFiles(cacheDir).clear(); webOverlay = false; attachmentDownloads.clear(); clearEditorControls(); create.reset(); saveCaptureDraft(); menuInfo = null; trashTarget = null; exportFile.delete(); ready = false; recovering = false; nativeNav.reset(); syncState = null; status = "请完成登录或账号访问验证"; if (accessGate == "login") { widgetHeat.signedOut(); applyTimeZone(null) } else widgetHeat.cancel() }
                "sync" -> {
                    // A missing summary yields a null-parsed state and a pending count of 0.
                    val summary = value.optJSONObject("summary")
                    syncState = SyncState.parse(summary)
                    val pending = summary?.optInt("pending") ?: 0
                    // Parsed state wins only when it has a view. Otherwise the kind picks the
                    // text, e.g. kind "offline" with pending 3 shows the offline line with 3.
                    status = syncState?.takeIf { it.view != null }?.presentation()?.statusLine ?: when (summary?.optString("kind")) {
                        "synced" -> "已同步"
                        "saving" -> "正在保存到手机…"
                        "pending" -> "已保存到手机，待上传 $pending 项"
                        "offline" -> "离线，待上传 $pending 项"
                        "uploadError" -> "上传失败，待上传 $pending 项"
                        "notSaving" -> "当前未保存到设备，请停止编辑并反馈"
                        "syncing" -> "正在同步…"
                        "saveError" -> "保存失败，请勿退出或清理数据"
                        else -> "正在确认同步状态…"
                    }
                }
                "outdated" -> catchUpFe()
                "probe" -> diagnostic = if (value.optBoolean("ok")) if (value.optBoolean("restored")) "存储诊断通过：读回上次标记（请在重开后核验）" else "存储诊断通过：首次标记已写入" else "存储诊断失败，请暂停编辑并反馈"
                "ready" -> {
                    // The editor is marked ready only after account binding succeeds. On failure
                    // the editor is stopped and ready stays false.
                    if (!bindAccount()) { stopUnboundEditor(view); return }
                    runDiagnostics.record(RuntimeEvent.EDITOR_READY, SystemClock.elapsedRealtime())
                    // The draft is restored after ready is set. The page is asked to report its
                    // appearance, which returns as an "appearance" message.
                    ready = true; accessGate = null; error = null; status = "编辑器已就绪"; restoreCaptureDraft(); view.evaluateJavascript("window.candoReportAppearance?.(); void 0", null)
                    // Starts navigation from the note id last saved by the "shown" branch, or from
                    // null if none was saved.
                    nativeNav.initialized(navigation.getString("last-note", null))
                    // Only the diagnostic depends on recovering. The flag reset and widget refresh
                    // run on every ready.
                    if (recovering) diagnostic = "编辑器已重新打开，请核对已保存内容及同步状态"; recovering = false; widgetHeat.refresh()
                }
                "reply" -> bridge?.receive(value)
                "route" -> nativeNav.webRoute(value.optString("route"))
                "shown" -> { val id = value.optString("objectId"); if (id != nativeNav.currentId) clearEditorControls(); if (WebPolicy.noteRoute(id) != null) { navigation.edit().putString("last-note", id).apply(); nativeNav.shown(id) } }
                "changed" -> { nativeNav.changed(); widgetHeat.refresh() }
                "blockMenu" -> if (ready && !loginVisible && nativeNav.pane == NativePane.PAGE) { editorBlock = EditorBlockMenu.parse(value); controlOwner = nativeNav.currentId }
                "editing" -> editing = value.optBoolean("on")
                "opening" -> if (!bindAccount()) stopUnboundEditor(view)
                "appearance" -> { appearanceMode = value.optString("mode").takeIf(listOf("system", "light", "dark")::contains) ?: "system"; appearanceDark = value.optBoolean("dark") }
            }
        }
    }

    /**
     * Guards run in a fixed order. The draft and busy guards also close the confirm prompt; the
     * attachment guard leaves it open.
     */
    private fun signOut() {
        if (captureText.isNotBlank() || draftStorageFailed) { signOutConfirm = false; diagnostic = "Inbox 还有草稿，请先保存到日记或清空草稿，再退出登录"; return }
        if (actionBusy || fileCallback != null) { signOutConfirm = false; diagnostic = "请先完成当前文件或笔记操作"; return }
        if (attachmentDownloads.busy) { diagnostic = "请先完成附件保存，再退出登录"; return }
        // Returns silently when the editor is not ready, a sign-out is already running, or the
        // login view is shown.
        if (!(ready && !signingOut && !loginVisible)) return
        val view = business ?: return; val current = bridge ?: return
        // Set before the async call so repeated taps are rejected until the callback clears it.
        signingOut = true
        current.call("signOut") { result ->
            signingOut = false
            signOutConfirm = false
            // If the view was replaced or the activity is ending, the result is ignored, but the
            // flag and prompt are still reset.
            if (view != business || isDestroyed || isFinishing) return@call
            // A failed call or a non-JSON result counts as unconfirmed, and nothing is cleared.
            val reply = result.getOrNull() as? JSONObject ?: return@call run { diagnostic = "退出未完成或结果未确认，请保留应用数据，联网后重试" }
            if (!reply.optBoolean("signedOut")) {
                // The session ended without a full sign-out. Local state is reset and the app page
                // reloads, but cookies and stored identity stay.
                if (reply.optBoolean("sessionEnded")) {
                    diagnostic = "已退出，本机内容已保留；请用原账号重新登录后同步"
                    nativeNav.reset(); create.reset(); syncState = null; ready = false; editing = false
                    widgetHeat.signedOut(); view.loadUrl(WebPolicy.APP)
                } else diagnostic = "尚有未上传内容或保存未完成，已阻止退出；请等待同步后重试"
                return@call
            }
            val cookieManager = WebViewCompat.getProfile(view).cookieManager
            // Takes each cookie's name before '=' and requires none to be los_session. Any
            // exception counts as not cleared and aborts before identity is removed.
            if (!runCatching { CookieManagerCompat.getCookieInfo(cookieManager, WebPolicy.ME).none { it.substringBefore(';').substringBefore('=').trim() == "los_session" } }.getOrDefault(false)) { diagnostic = "退出会话清理尚未确认，暂不允许换账号，请联网后重试"; return@call }
            // Persists the cookie state before the stored user id is removed.
            cookieManager.flush()
            // Uses commit rather than apply so the write result can be reported in the final
            // diagnostic.
            val identityCleared = getSharedPreferences("business-identity", MODE_PRIVATE).edit().remove("user-id").commit()
            // Removing last-note keeps the next ready from reopening the previous account's note.
            SharedFiles(cacheDir).clear(); navigation.edit().remove("last-note").apply(); captureText = ""; captureError = null; create.reset(); menuInfo = null; trashTarget = null; exportFile.delete(); nativeNav.reset(); syncState = null; draftOwner = null; editing = false; ready = false
            widgetHeat.signedOut()
            diagnostic = if (identityCleared) "已退出登录" else "已退出，但账号隔离信息未清理成功，请反馈"
            status = "请重新登录"; view.loadUrl(WebPolicy.APP)
        }
    }

    /**
     * Passes LoginIdentity.bind an action that removes the provisional flag with a synchronous
     * commit. The Boolean result gates the ready and opening messages.
     */
    private fun bindAccount() = LoginIdentity.bind { getSharedPreferences("business-identity", MODE_PRIVATE).edit().remove("provisional").commit() }
    /**
     * Supplies three checks as lambdas, so each reads the same preferences or cookie manager only
     * when LoginIdentity calls it.
     */
    private fun bindBeforeOpen(cookies: CookieManager): Boolean { val preferences = getSharedPreferences("business-identity", MODE_PRIVATE); return LoginIdentity.bindBeforeOpen({ isProvisional(preferences) }, { verifiedAccount(cookies) }, { clearProvisional(preferences) }) }

    /*
     * Hosts the editor WebView and coordinates the native actions around it. The current editor is
     * held in business: dropBusiness tears it down and resets the shared UI state, and recoverBusiness
     * builds a new one. Callbacks therefore compare the view or bridge they captured against the
     * current one before acting. The APK update moves apkState through Downloading, Verifying, Saving
     * and Installing. Background threads post every state change back through the main handler.
     */
  private fun isProvisional(preferences: SharedPreferences): Boolean =
    preferences.getBoolean("provisional", false)

  /**
   * Returns the second element of verifyMe's result, or null when no session cookie parses or
   * verification yields null.
   */
  private fun verifiedAccount(manager: CookieManager): String? {
    val cookie =
      SessionCookie.parseAll(
        CookieManagerCompat.getCookieInfo(manager, WebPolicy.ME)
      ) ?: return null
    return LoginSession.verifyMe(cookie.requestHeader)?.second
  }

  /**
   * commit writes synchronously and reports whether the removal was persisted.
   */
  private fun clearProvisional(preferences: SharedPreferences): Boolean =
    preferences.edit().remove("provisional").commit()

  private fun stopUnboundEditor(view: WebView) {
    // Posted at the front of the queue so that teardown runs before other pending main-thread
    // work. The identity check skips it if the view was already replaced.
    main.postAtFrontOfQueue {
      if (view !== business) return@postAtFrontOfQueue
      dropBusiness(view)
      closeLogin()
      recovering = false
      status = "笔记未打开"
      error = "无法保存账号绑定信息，笔记未打开。请重新打开编辑器；本机数据保留"
    }
  }

  /**
   * The bridge is invalidated and state is cleared before business is nulled and the view
   * destroyed, so late callbacks find a stale bridge or view and stop.
   */
  private fun dropBusiness(view: WebView) {
    webOverlay = false
    attachmentDownloads.interrupt()
    ready = false; accessGate = null; editing = false; readingMode = null
    bridge?.invalidate(); bridge = null
    fileCallback = null; clearEditorControls(); menuInfo = null; trashTarget = null
    nativeNav.suspended(); recoveryConfirm = false; recoveryTesting = false; signingOut = false; signOutConfirm = false
    business = null; (view.parent as? ViewGroup)?.removeView(view); view.destroy()
  }

  private fun recoverBusiness() {
    // Returns early while an editor exists or the activity is ending, so repeated calls create at
    // most one view.
    if (isDestroyed || isFinishing || business != null) return
    error = null; recovering = true; status = "正在恢复编辑器…"
    // If makeBusiness throws, business stays null and recovering is reset, so the status doesn't
    // stay stuck.
    runCatching { makeBusiness() }
      .onSuccess { business = it }
      .onFailure {
        recovering = false
        error = "无法重新打开编辑器，本机数据保留，请重开应用"
      }
  }

  private fun finishRecoveryTest(view: WebView, result: Result<Any?>) {
    // Both flags are cleared first, even when the result belongs to a replaced view.
    recoveryTesting = false
    recoveryConfirm = false
    if (view !== business || isDestroyed || isFinishing) return
    // Only a JSON object whose saved field is true counts; a failure, null or any other result
    // leaves saved false.
    val saved = (result.getOrNull() as? JSONObject)?.optBoolean("saved") == true
    if (!saved) {
      diagnostic = "未确认保存，未执行恢复测试，请保留当前页面"
      return
    }
    // Kill the renderer only after a confirmed save, so the editor has to recover
    val stopped =
      runCatching { WebViewCompat.getWebViewRenderProcess(view)?.terminate() == true }.getOrDefault(false)
    diagnostic = if (stopped) "已确认保存，正在测试编辑器进程恢复…" else "无法停止编辑器进程，未完成恢复测试"
  }

  internal fun copyDiagnostics() {
    // Falls back to "unknown" when the WebView package or its version name can't be read.
    val engine =
      runCatching { WebViewCompat.getCurrentWebViewPackage(this)?.versionName }.getOrNull()
        ?: "unknown"
    val text =
      runDiagnostics.render(
        BuildConfig.VERSION_NAME,
        BuildConfig.VERSION_CODE,
        Build.VERSION.SDK_INT,
        engine,
        editorBuild,
        ready,
        recovering,
      )
    runCatching {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("cando-os 诊断信息", text))
      }
      .onSuccess { diagnostic = "诊断信息已复制，可随问题反馈一起提供" }
      .onFailure { diagnostic = "无法复制诊断信息，请重试" }
  }

  private fun dismissWebOverlay() {
    val view = business ?: return
    // True means the page closed an overlay itself. Any other result makes the native side close
    // its controls and navigate back, but only while this view is current and ready.
    view.evaluateJavascript("window.candoDismissOverlay?.() ?? false") { dismissed ->
      if (business === view && ready && dismissed != "true") {
        webOverlay = false; closeEditorControls(); keyboardAction("hide"); nativeNav.back()
      }
    }
  }

  private fun openExternalLink(url: String) {
    if (ExternalLinks.login(url)) return beginLogin()
    val kind = ExternalLinks.kind(url) ?: return run { diagnostic = "暂不支持打开这种链接" }
    val now = SystemClock.elapsedRealtime()
    // Example: a tap at 10300 ms after an open at 10000 ms is ignored, while one at 10600 ms opens
    // and becomes the new reference.
    if (now - lastExternalOpen < 500) return
    lastExternalOpen = now
    val action =
      when (kind) {
        ExternalLinks.Kind.PHONE -> Intent.ACTION_DIAL
        ExternalLinks.Kind.EMAIL -> Intent.ACTION_SENDTO
        ExternalLinks.Kind.WEB,
        ExternalLinks.Kind.APP -> Intent.ACTION_VIEW
      }
    runCatching {
        startActivity(
          Intent(action, Uri.parse(url).normalizeScheme()).apply {
            // Only view intents get the browsable category; dial and sendto intents go without it.
            if (kind == ExternalLinks.Kind.WEB || kind == ExternalLinks.Kind.APP)
              addCategory(Intent.CATEGORY_BROWSABLE)
          }
        )
      }
      .onFailure { diagnostic = "没有可打开此链接的应用，请检查浏览器或相关应用" }
  }

  internal fun changeAppearance(mode: String) {
    val activeBridge = bridge
    // themeBusy allows one setTheme call at a time. It is cleared when the call returns, even if
    // the bridge has since changed.
    if (activeBridge == null || !ready || themeBusy) return
    themeBusy = true
    activeBridge.call("setTheme", JSONObject().put("mode", mode)) { result ->
      themeBusy = false
      if (bridge !== activeBridge || !ready) return@call
      if (result.isFailure) diagnostic = "外观设置未完成，请重试"
      // The page is asked to report its appearance after every attempt, whether it failed or not.
      business?.evaluateJavascript("window.candoReportAppearance?.(); void 0", null)
    }
  }

  internal fun openDownloadPage(page: String) {
    if (!AndroidUpdates.safePage(page)) return
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page))) }
      .onFailure { updateMessage = "无法打开浏览器，请稍后重试" }
  }

  /**
   * Builds the update actions: start the update when a release is known, open this package's
   * unknown-sources settings, or open the download page, which falls back to a fixed page without
   * a release.
   */
  private fun apkActions(
    release: AndroidRelease?,
    page: String = release?.page ?: AndroidUpdates.MANIFEST.replace("latest.json", "index.html"),
  ) =
    ApkActions(
      {
        if (release != null) startApkUpdate(release)
      },
      {
        runCatching {
            startActivity(
              Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))
            )
          }
          .onFailure { apkState = ApkState.Failed("打不开系统设置，请改用浏览器下载") }
      },
      { openDownloadPage(page) },
    )

  private fun startApkUpdate(release: AndroidRelease) {
    val apk = release.apk
    if (apk == null) return openDownloadPage(release.page)
    // Any in-progress state blocks a second start, so two downloads never overlap.
    if (
      apkState is ApkState.Downloading ||
        apkState == ApkState.Verifying ||
        apkState == ApkState.Saving ||
        apkState == ApkState.Installing
    )
      return
    apkState = ApkState.Downloading(0, apk.size)
    Thread {
        val result =
          runCatching {
            val file =
              ApkUpdate.download(this, release, { done, total ->
                main.post {
                  // Applied only while downloading, so a late progress post can't overwrite
                  // Verifying or a later state.
                  if (apkState is ApkState.Downloading) apkState = ApkState.Downloading(done, total)
                }
              })
            main.post { apkState = ApkState.Verifying }
            // If verify throws, the whole block fails, so an unverified file never reaches
            // apkFile.
            ApkUpdate.verify(this, release, file)
            file
          }
        main.post {
          if (isDestroyed) return@post
          result.onSuccess {
            apkFile = it
            apkFor = release
            installApk()
          }
          result.exceptionOrNull()?.let {
            apkState =
              ApkState.Failed((it as? ApkRejected)?.message ?: "下载没成功，请检查网络后重试")
          }
        }
      }
      .start()
  }

  private fun installApk() {
    // takeIf drops a file that was deleted after the download.
    val file = apkFile?.takeIf { it.isFile }
    if (file == null) {
      apkState = ApkState.Failed("安装包不见了，请重新下载")
      return
    }
    // NeedsPermission pairs with the settings action in apkActions.
    if (!ApkUpdate.canInstall(this)) {
      apkState = ApkState.NeedsPermission
      return
    }
    apkState = ApkState.Saving
    val install = {
      apkState = ApkState.Installing
      Thread {
          runCatching { ApkUpdate.install(this, file) }
            .onFailure {
              main.post { apkState = ApkState.Failed("没能交给系统安装，请改用浏览器下载") }
            }
        }
        .start()
    }
    val activeBridge = bridge
    // With a ready editor, the page saves first and installApkAfterSave decides from the result
    // whether to install; otherwise install starts at once.
    if (ready && activeBridge != null)
      activeBridge.call("saveNow") { result -> installApkAfterSave(install, this, result) }
    else install()
  }

    /*
     * Runs the activity's update work: an automatic or manual check for a newer Android release, a
     * shell version check whose BLOCK verdict locks the app, and front-end updates that are checked,
     * caught up on and switched in. Background work runs on plain threads or FEUpdates.worker, and
     * results always come back through main before any observed field is written. Before a switch,
     * install or lock, the page is asked through bridge "saveNow", and the "saved" flag in its JSON
     * reply decides whether to go ahead. A manual check clears manualShellOk and manualKernelOk, and
     * each half calls settleManualCheck when it finishes.
     */
    /** Installs only once the page reports its work saved; otherwise says so. */
    private fun installApkAfterSave(
        install: () -> Unit, activity: MainActivity, result: Result<Any?>,
    ) {
        // A failed call, a non-JSON reply or a missing flag all count as not saved.
        val saved = (result.getOrNull() as? JSONObject)?.optBoolean("saved") == true
        if (saved) install() else activity.apkState =
            ApkState.Failed("还有内容没保存好，这次先不装，稍后再试")
    }

    /* ---------- update checking ---------- */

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
                    testRoot, BuildConfig.APPLICATION_ID, true,
                )
                else AndroidUpdates.fetch()
            }
            main.post {
                if (isDestroyed) return@post
                checkingUpdate = false
                val shellName = UpdateCheckText.shellName(BuildConfig.VERSION_NAME)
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
                    val offered = release.code > BuildConfig.VERSION_CODE
                    val compatible = Build.VERSION.SDK_INT >= release.minSdk
                    // The version line appears on a manual check or when a newer release exists
                    if (manual || offered) updateMessage =
                        AndroidUpdates.message(
                            release, BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT,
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
        val block = verdict?.takeIf { it.action == ShellVerdict.Action.BLOCK }
        if (block == null) {
            if (updateBlocked != null) updateBlocked = null
            return
        }
        if (updateBlocked != null) {
            // Already locked: only the shown verdict is refreshed
            updateBlocked = block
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
        main.postDelayed(lock, ShellVersionCheck.SAVE_WAIT_MS)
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
        feOutdated = true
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
            switchToNewFe { ok ->
                if (ok) {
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
    private fun applyTimeZone(zone: String?) {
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


    /*
     * Connects the native editor controls to the editor page running in the business WebView, mainly
     * through ShellBridge calls and in a few places through direct JavaScript. Format and block
     * actions are tied to controlOwner, the page id captured when the controls opened, so a tap that
     * lands after navigation is dropped. Save and storage checks report back through setDiagnostic.
     * Login runs in a LoginSession whose callbacks are gated by loginEpoch. onDestroy tears everything
     * down before the WebView itself is destroyed.
     */

    private fun clearEditorControls() { editorFormat = EditorFormat(); editorBlock = null; formatChoices = null; linkEditor = false; controlOwner = null }

    private fun closeEditorControls() {
        // The page is told blockMenuClosed only when a block menu was actually open and the page
        // is ready.
        val hadBlock = editorBlock != null
        clearEditorControls()
        if (hadBlock && ready) bridge?.call("blockMenuClosed")
    }

    private fun returnEditorFocus() {
        // Focus returns to the ProseMirror editor only while the same page that owns the controls
        // is still shown.
        if (ready && nativeNav.pane == NativePane.PAGE && controlOwner == nativeNav.currentId) business?.evaluateJavascript("document.querySelector('.ProseMirror')?.focus(); void 0", null)
    }

    internal fun chooseFormat(action: String) {
        // The owner is stamped before a choice list opens, so a later formatAction checks against
        // this page; "kind" opens nothing when canKind is false.
        controlOwner = nativeNav.currentId
        when (action) {
            "kind" -> if (editorFormat.canKind) formatChoices = editorFormat.kinds
            "link" -> { linkText = editorFormat.link; linkEditor = true }
            "color" -> formatChoices = editorFormat.colors
            else -> formatAction(action)
        }
    }

    private fun formatAction(action: String, value: String = "") {
        if (!ready || nativeNav.pane != NativePane.PAGE || nativeNav.currentId != controlOwner) return
        val current = bridge ?: return
        current.call("formatAction", JSONObject().put("action", action).put("value", value)) {
            if (it.isFailure) diagnostic = "格式操作未完成，请重新选择文字再试"
        }
    }

    private fun blockAction(request: EditorBlockMenu, action: String) {
        // The identity check catches a menu request that has been replaced or cleared, and that
        // stale case closes all controls.
        if (!ready || nativeNav.pane != NativePane.PAGE || nativeNav.currentId != controlOwner || editorBlock !== request) { closeEditorControls(); return }
        // An action that no menu item permits is ignored and leaves the menu open.
        if (request.items.none { it.permits(action) }) return
        editorBlock = null
        // A non-null reference is put on the clipboard and the menu is closed in the page without
        // sending blockMenuAction.
        request.copy(action)?.let { reference ->
            runCatching { getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("块引用或链接", reference)) }.onSuccess { diagnostic = if (action == "copyRef") "已复制块引用" else "已复制块链接" }.onFailure { diagnostic = "复制失败，请重试" }
            bridge?.call("blockMenuClosed"); return
        }
        val current = bridge ?: return
        current.call("blockMenuAction", JSONObject().put("pane", request.pane).put("id", request.id).put("action", action)) {
            // blockMenuClosed is sent only if the same bridge is still installed and ready when
            // the reply arrives.
            if (bridge === current && ready) current.call("blockMenuClosed")
            if (it.isFailure) diagnostic = "块操作未完成，请重新打开菜单再试"
        }
    }

    internal fun keyboardAction(action: String) {
        if (!ready || !editing) return
        val current = bridge ?: return
        current.call("keyboard", JSONObject().put("action", action)) { it.exceptionOrNull()?.let { error -> diagnostic = error.message ?: "编辑操作未完成" } }
    }

    internal fun checkSaved() {
        diagnostic = "正在确认设备保存…"
        bridge?.call("saveNow") { result ->
            if (result.isSuccess) {
                val reply = result.getOrNull() as? JSONObject
                // A reply such as saved true and pendingUploads 2 shows that two items still await
                // upload; a missing or false saved shows the warning instead.
                diagnostic = if (reply != null && reply.optBoolean("saved")) "已确认写入手机；正文待上传 ${reply.optInt("pendingUploads")} 项（附件以上方同步状态为准）" else "尚未确认写入手机，请勿关闭应用"
            }
            result.exceptionOrNull()?.let { diagnostic = it.message ?: "保存结果未知" }
        }
    }
    internal fun probeStorage() {
        diagnostic = "正在诊断独立存储标记…"
        // The done flag makes the first of the worker message, the worker error or the 10 second
        // timeout the only report, and that report is posted to candoAndroid as a probe message.
        business?.evaluateJavascript("(() => {\n  let done = false;\n  const report = result => { if (done) return; done = true; clearTimeout(timer); worker?.terminate(); window.candoAndroid.postMessage(JSON.stringify({type:'probe', ...result})); };\n  let worker;\n  const timer = setTimeout(() => report({ok:false}), 10000);\n  try {\n    worker = new Worker('/app/native-a1/storage-worker.js');\n    worker.onmessage = event => report(event.data);\n    worker.onerror = () => report({ok:false});\n    worker.postMessage({});\n  } catch (_) { report({ok:false}); }\n})();", null)
    }
    /**
     * The capture draft is saved first; the page is asked to save only when it is ready.
     */
    override fun onPause() { saveCaptureDraft(); if (ready) bridge?.call("saveNow"); super.onPause() }

    private fun beginLogin() {
        if (login != null || signingOut) return
        if (cleanupFailed) { status = "临时登录容器未能回收，请完全关闭后重开再登录"; diagnostic = status; return }
        val activeWeb = business ?: return
        // The epoch captured here lets each callback check that it still belongs to the current
        // login.
        status = "请使用账号密码登录"; val epoch = ++loginEpoch
        runCatching { 
            // On success the WebView reloads only if it is still the active business view.
            LoginSession(this, activeWeb, { if (epoch == loginEpoch) status = it }, { if (epoch == loginEpoch) closeLogin() }, { if (epoch == loginEpoch && activeWeb === business) { closeLogin(); status = "会话验证通过，正在打开编辑器…"; activeWeb.reload() } }) 
        }.onSuccess { login = it; loginVisible = true }.onFailure { loginVisible = false; status = "登录页面暂时无法打开，请重试；本机数据保留"; diagnostic = status }
    }

    private fun closeLogin(rendererGone: Boolean = false) {
        // Bumping the epoch first silences the callbacks of the session being closed.
        loginEpoch++
        loginVisible = false
        login?.close(rendererGone)
        login = null
    }

    override fun onDestroy() {
        // Callbacks, downloads and the bridge are stopped before the WebView goes away, and a
        // pending file chooser is answered with null.
        ApkUpdate.onFailed = null; attachmentDownloads.interrupt(); main.removeCallbacksAndMessages(null); nativeNav.suspended(); profileProbe?.close(); profileProbe = null; closeLogin(); bridge?.invalidate(); bridge = null; fileCallback?.onReceiveValue(null); fileCallback = null
        // The WebView is detached from its parent before destroy is called.
        business?.also { (it.parent as? ViewGroup)?.removeView(it); it.destroy() }; business = null; super.onDestroy()
    }

    /**
     * Always returns false.
     */
    private val updatesForDev: Boolean
        get() = false

    private fun testRecovery() {
        val view = business ?: return
        val current = bridge ?: return
        recoveryTesting = true
        current.call("saveNow") { finishRecoveryTest(view, it) }
    }
}
