/*
 * Hosts the app's main screen and keeps nearly all of its UI state in Compose mutableStateOf
 * properties, so writes redraw whatever reads them, while plain fields hold bookkeeping that needs
 * no redraw. Three activity-result launchers pass created-document and activity results on to
 * handler methods. A Handler on the main looper schedules the repeating editor update check and
 * the draft save. Helpers that need a context are built lazily, and a manual update check finishes
 * only after both of its results arrive.
 */
package com.norbenor.os

import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  private var apkFile: File? = null
  private var apkFor: AndroidRelease? = null
  /**
   * Must be assigned before saveAttachment delivers a result, because reading it while unset
   * throws UninitializedPropertyAccessException.
   */
  private lateinit var attachmentDownloads: AttachmentDownloads
  private var bridge: ShellBridge? = null
  private var cleanupFailed = false
  private var controlOwner: String? = null
  private var draftOwner: String? = null
  private var draftStorageFailed = false
  private var exportPending = false
  private var feCatchUpUntil = 0L
  private var feCheckBusy = false
  private var fileCallback: ValueCallback<Array<Uri>>? = null
  private var login: LoginSession? = null
  private var loginEpoch = 0
  /**
   * Stays null until its half of a manual check reports. settleManualCheck waits for both values
   * and then resets them to null.
   */
  private var manualKernelOk: Boolean? = null
  private var manualShellOk: Boolean? = null
  private var menuId: String? = null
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

  private var business by mutableStateOf<String?>(null)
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
  private var readingMode by mutableStateOf<String?>(null)

  private val navigation: SharedPreferences by lazy { navigationPrefs() }

  private val nativeNav = NativeNavigation { name, args, done -> handleNativeNav(name, args, done) }
  private val create = NativeCreate { name, args, done -> handleNativeCreate(name, args, done) }

  private var diagnostic by mutableStateOf("")

  private val files: ActivityResultLauncher<Intent> =
    registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
      onFilesResult(result)
    }

  private var profileProbeRunning by mutableStateOf(false)
  private var loginVisible by mutableStateOf(false)
  private var pendingLink by mutableStateOf<String?>(null)
  private var pendingToday by mutableStateOf(false)

  private val widgetHeat: WidgetHeatWriter by lazy { createWidgetHeat() }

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
      // Mode 0 is private, and apply writes the timestamp to disk asynchronously.
      getSharedPreferences("android-updates", 0).edit().putLong("last-at", lastUpdateAt).apply()
    }
  }

  private val exportFile: File
    get() = File(cacheDir, "pending-note-export.md")
}
