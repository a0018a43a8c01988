/*
 * Hosts the editor WebView and coordinates the native actions around it. The current editor is
 * held in business: dropBusiness tears it down and resets the shared UI state, and recoverBusiness
 * builds a new one. Callbacks therefore compare the view or bridge they captured against the
 * current one before acting. The APK update moves apkState through Downloading, Verifying, Saving
 * and Installing. Background threads post every state change back through the main handler.
 */
package com.norbenor.os

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.webkit.CookieManagerCompat
import androidx.webkit.WebViewCompat
import java.io.File
import org.json.JSONObject

class MainActivity : ComponentActivity() {
  /**
   * Handler for the main looper, so that worker threads change UI state only on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())
  private val nativeNav = NativeNavigation()

  private var login: LoginSession? = null
  private var bridge: ShellBridge? = null
  private var fileCallback: ValueCallback<Array<Uri>>? = null
  private lateinit var attachmentDownloads: AttachmentDownloads

  /**
   * Elapsed-realtime time of the last external open, used to drop repeated taps within 500 ms.
   */
  private var lastExternalOpen = 0L

  /**
   * The verified download and its release are set together and read by installApk.
   */
  private var apkFile: File? = null
  private var apkFor: AndroidRelease? = null

  private fun isProvisional(preferences: SharedPreferences): Boolean =
    preferences.getBoolean("provisional", false)

  /**
   * Returns the second element of verifyMe's result, or null when no session cookie parses or
   * verification yields null.
   */
  private fun verifiedAccount(manager: CookieManager): String? {
    val cookie =
      SessionCookie.parseAll(
        CookieManagerCompat.getCookieInfo(manager, "https://os.notes.example/api/auth/me")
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
      setStatus("笔记未打开")
      setError("无法保存账号绑定信息，笔记未打开。请重新打开编辑器；本机数据保留")
    }
  }

  /**
   * The bridge is invalidated and state is cleared before business is nulled and the view
   * destroyed, so late callbacks find a stale bridge or view and stop.
   */
  private fun dropBusiness(view: WebView) {
    setWebOverlay(false)
    attachmentDownloads.interrupt()
    ready = false; setAccessGate(null); setEditing(false); setReadingMode(null)
    bridge?.invalidate(); bridge = null
    fileCallback = null; clearEditorControls(); setMenuInfo(null); setTrashTarget(null)
    nativeNav.suspended(); setRecoveryConfirm(false); setRecoveryTesting(false); setSigningOut(false); setSignOutConfirm(false)
    business = null; (view.parent as? ViewGroup)?.removeView(view); view.destroy()
  }

  private fun recoverBusiness() {
    // Returns early while an editor exists or the activity is ending, so repeated calls create at
    // most one view.
    if (isDestroyed || isFinishing || business != null) return
    setError(null); recovering = true; setStatus("正在恢复编辑器…")
    // If makeBusiness throws, business stays null and recovering is reset, so the status doesn't
    // stay stuck.
    runCatching { makeBusiness() }
      .onSuccess { business = it }
      .onFailure {
        recovering = false
        setError("无法重新打开编辑器，本机数据保留，请重开应用")
      }
  }

  private fun finishRecoveryTest(view: WebView, result: Result<Any?>) {
    // Both flags are cleared first, even when the result belongs to a replaced view.
    setRecoveryTesting(false)
    setRecoveryConfirm(false)
    if (view !== business || isDestroyed || isFinishing) return
    // Only a JSON object whose saved field is true counts; a failure, null or any other result
    // leaves saved false.
    val saved = (result.getOrNull() as? JSONObject)?.optBoolean("saved") == true
    if (!saved) {
      setDiagnostic("未确认保存，未执行恢复测试，请保留当前页面")
      return
    }
    // Kill the renderer only after a confirmed save, so the editor has to recover
    val stopped =
      runCatching { WebViewCompat.getWebViewRenderProcess(view)?.terminate() == true }.getOrDefault(false)
    setDiagnostic(if (stopped) "已确认保存，正在测试编辑器进程恢复…" else "无法停止编辑器进程，未完成恢复测试")
  }

  internal fun copyDiagnostics() {
    // Falls back to "unknown" when the WebView package or its version name can't be read.
    val engine =
      runCatching { WebViewCompat.getCurrentWebViewPackage(this)?.versionName }.getOrNull()
        ?: "unknown"
    val text =
      runDiagnostics.render(
        "0.4.1",
        41,
        Build.VERSION.SDK_INT,
        engine,
        editorBuild,
        ready,
        recovering,
      )
    runCatching {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("cando-os 诊断信息", text))
      }
      .onSuccess { setDiagnostic("诊断信息已复制，可随问题反馈一起提供") }
      .onFailure { setDiagnostic("无法复制诊断信息，请重试") }
  }

  private fun dismissWebOverlay() {
    val view = business ?: return
    // True means the page closed an overlay itself. Any other result makes the native side close
    // its controls and navigate back, but only while this view is current and ready.
    view.evaluateJavascript("window.candoDismissOverlay?.() ?? false") { dismissed ->
      if (business === view && ready && dismissed != "true") {
        setWebOverlay(false); closeEditorControls(); keyboardAction("hide"); nativeNav.back()
      }
    }
  }

  private fun openExternalLink(url: String) {
    if (ExternalLinks.login(url)) return beginLogin()
    val kind = ExternalLinks.kind(url) ?: return setDiagnostic("暂不支持打开这种链接")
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
      .onFailure { setDiagnostic("没有可打开此链接的应用，请检查浏览器或相关应用") }
  }

  internal fun changeAppearance(mode: String) {
    val activeBridge = bridge
    // themeBusy allows one setTheme call at a time. It is cleared when the call returns, even if
    // the bridge has since changed.
    if (activeBridge == null || !ready || themeBusy) return
    themeBusy = true
    activeBridge.call("setTheme", org.json.JSONObject().put("mode", mode)) { result ->
      themeBusy = false
      if (bridge !== activeBridge || !ready) return@call
      if (result.isFailure) setDiagnostic("外观设置未完成，请重试")
      // The page is asked to report its appearance after every attempt, whether it failed or not.
      business?.evaluateJavascript("window.candoReportAppearance?.(); void 0", null)
    }
  }

  internal fun openDownloadPage(page: String) {
    if (!AndroidUpdates.safePage(page)) return
    runCatching { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page))) }
      .onFailure { setUpdateMessage("无法打开浏览器，请稍后重试") }
  }

  /**
   * Builds the update actions: start the update when a release is known, open this package's
   * unknown-sources settings, or open the download page, which falls back to a fixed page without
   * a release.
   */
  private fun apkActions(
    release: AndroidRelease?,
    page: String = release?.page ?: "https://download.notes.example/android/index.html",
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
}
