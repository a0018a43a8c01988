/*
 * Connects the native editor controls to the editor page running in the business WebView, mainly
 * through ShellBridge calls and in a few places through direct JavaScript. Format and block
 * actions are tied to controlOwner, the page id captured when the controls opened, so a tap that
 * lands after navigation is dropped. Save and storage checks report back through setDiagnostic.
 * Login runs in a LoginSession whose callbacks are gated by loginEpoch. onDestroy tears everything
 * down before the WebView itself is destroyed.
 */
package com.norbenor.os

import android.content.ClipData
import android.content.ClipboardManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import org.json.JSONObject

// This part of the MainActivity class holds the editor controls, the
// formatting and keyboard actions, saving and storage probes, the login flow
// and teardown. The members below are declared in the other parts and are used here:
// private var editorFormat: EditorFormat
// private var editorBlock: EditorBlockMenu?
// private fun setFormatChoices(list: List<EditorMenuItem>?)
// private fun setLinkEditor(z: Boolean)
// private fun setLinkText(s: String)
// internal var business: WebView?
// private val signingOut: Boolean
// private val ready: Boolean
// private val editing: Boolean
// private fun setDiagnostic(s: String)
// private fun setLoginVisible(z: Boolean)
// private var status: String
// private fun saveCaptureDraft(): Boolean
class MainActivity : ComponentActivity() {
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var bridge: ShellBridge? = null
    private var login: LoginSession? = null
    /**
     * Every beginLogin and closeLogin increments this counter, so a LoginSession callback that
     * captured an older value does nothing.
     */
    private var loginEpoch = 0
    private var cleanupFailed = false
    private val main = Handler(Looper.getMainLooper())
    private lateinit var attachmentDownloads: AttachmentDownloads
    private val nativeNav = NativeNavigation()
    private var profileProbe: ProfileDiagnostics? = null
    /**
     * Holds the nativeNav.currentId of the page that opened the controls; formatAction and
     * blockAction refuse to run when the current page differs, and clearEditorControls resets it
     * to null.
     */
    private var controlOwner: String? = null

    private fun clearEditorControls() { editorFormat = EditorFormat(); editorBlock = null; setFormatChoices(null); setLinkEditor(false); controlOwner = null }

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
            "kind" -> if (editorFormat.canKind) setFormatChoices(editorFormat.kinds)
            "link" -> { setLinkText(editorFormat.link); setLinkEditor(true) }
            "color" -> setFormatChoices(editorFormat.colors)
            else -> formatAction(action)
        }
    }

    private fun formatAction(action: String, value: String = "") {
        if (!ready || nativeNav.pane != NativePane.PAGE || nativeNav.currentId != controlOwner) return
        val current = bridge ?: return
        current.call("formatAction", JSONObject().put("action", action).put("value", value)) {
            if (it.isFailure) setDiagnostic("格式操作未完成，请重新选择文字再试")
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
            runCatching { getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("块引用或链接", reference)) }.onSuccess { setDiagnostic(if (action == "copyRef") "已复制块引用" else "已复制块链接") }.onFailure { setDiagnostic("复制失败，请重试") }
            bridge?.call("blockMenuClosed"); return
        }
        val current = bridge ?: return
        current.call("blockMenuAction", JSONObject().put("pane", request.pane).put("id", request.id).put("action", action)) {
            // blockMenuClosed is sent only if the same bridge is still installed and ready when
            // the reply arrives.
            if (bridge === current && ready) current.call("blockMenuClosed")
            if (it.isFailure) setDiagnostic("块操作未完成，请重新打开菜单再试")
        }
    }

    internal fun keyboardAction(action: String) {
        if (!ready || !editing) return
        val current = bridge ?: return
        current.call("keyboard", JSONObject().put("action", action)) { it.exceptionOrNull()?.let { error -> setDiagnostic(error.message ?: "编辑操作未完成") } }
    }

    internal fun checkSaved() {
        setDiagnostic("正在确认设备保存…")
        bridge?.call("saveNow") { saved ->
            if (saved.isSuccess) {
                val result = saved.getOrNull() as? JSONObject
                // A reply such as saved true and pendingUploads 2 shows that two items still await
                // upload; a missing or false saved shows the warning instead.
                setDiagnostic(if (result != null && result.optBoolean("saved")) "已确认写入手机；正文待上传 ${result.optInt("pendingUploads")} 项（附件以上方同步状态为准）" else "尚未确认写入手机，请勿关闭应用")
            }
            saved.exceptionOrNull()?.let { setDiagnostic(it.message ?: "保存结果未知") }
        }
    }
    internal fun probeStorage() {
        setDiagnostic("正在诊断独立存储标记…")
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
        if (cleanupFailed) { status = "临时登录容器未能回收，请完全关闭后重开再登录"; setDiagnostic(status); return }
        val activeWeb = business ?: return
        // The epoch captured here lets each callback check that it still belongs to the current
        // login.
        status = "请使用账号密码登录"; val epoch = ++loginEpoch
        runCatching { 
            // On success the WebView reloads only if it is still the active business view.
            LoginSession(this, activeWeb, { if (epoch == loginEpoch) status = it }, { if (epoch == loginEpoch) closeLogin() }, { if (epoch == loginEpoch && activeWeb === business) { closeLogin(); status = "会话验证通过，正在打开编辑器…"; activeWeb.reload() } }) 
        }.onSuccess { login = it; setLoginVisible(true) }.onFailure { setLoginVisible(false); status = "登录页面暂时无法打开，请重试；本机数据保留"; setDiagnostic(status) }
    }

    private fun closeLogin(rendererGone: Boolean = false) {
        // Bumping the epoch first silences the callbacks of the session being closed.
        loginEpoch++
        setLoginVisible(false)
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

    private fun testRecovery() {}
}
