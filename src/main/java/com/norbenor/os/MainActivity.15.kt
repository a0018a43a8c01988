/*
 * Turns JSON messages posted from the embedded web editor into changes to the activity's native
 * state, status text, navigation and widget updates. It also signs the user out through the script
 * bridge and binds the signed-in account to stored identity preferences. Each message passes a
 * view, frame, origin and page check before it is parsed, then is dispatched on its "type" field.
 * The "ready" and "opening" messages bind the account first and stop the editor if that fails.
 * Sign-out is refused while drafts, pickers, busy actions or attachment saves are pending, and
 * stored identity is cleared only after the session cookie is confirmed gone.
 */
package com.norbenor.os

import android.content.SharedPreferences
import android.net.Uri
import android.view.HapticFeedbackConstants
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.webkit.CookieManagerCompat
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import org.json.JSONObject

// This file shows part 15 of the MainActivity class. It holds the handling of
// messages posted from the business web page, the sign-out flow, and the
// account binding helpers. The members it uses from other parts are:
//   val runDiagnostics: DiagnosticReport
//   fun setAttachmentChoice(s: String?)
//   fun setWebOverlay(z: Boolean)
//   var accessGate: String?
//   fun setAppearanceMode(s: String)
//   fun setAppearanceDark(b: Boolean?)
//   fun setEditorBlock(menu: EditorBlockMenu)
//   var captureText: String
//   fun setCaptureError(s: String?)
//   var actionBusy: Boolean
//   fun setMenuInfo(json: JSONObject?)
//   var syncState: SyncState?
//   fun setTrashTarget(pair: Pair<String, String>?)
//   val exportFile: File
//   val business: WebView?
//   var recovering: Boolean
//   fun setSignOutConfirm(z: Boolean)
//   var signingOut: Boolean
//   var ready: Boolean
//   fun setEditing(z: Boolean)
//   val navigation: SharedPreferences
//   fun setDiagnostic(s: String)
//   val loginVisible: Boolean
//   val widgetHeat: WidgetHeatWriter
//   fun setStatus(s: String)
//   fun setError(s: String?)
//   fun restoreCaptureDraft()
//   fun saveCaptureDraft(): Boolean
//   fun provisionalFlag(preferences: SharedPreferences): Boolean
//   fun cookieOwner(manager: CookieManager): String
//   fun userIdCommitted(preferences: SharedPreferences): Boolean
//   fun stopUnboundEditor(view: WebView)
//   fun openExternalLink(url: String)
//   fun catchUpFe()
//   fun applyTimeZone(zone: String?)
//   fun clearEditorControls()
//   by name only: setEditorFormat, setReadingMode
class MainActivity : ComponentActivity() {
    /**
     * Pending file chooser callback. A gate message answers it with null and drops it, and signOut
     * refuses to run while it is set.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Reset to false whenever an access gate message arrives.
     */
    private var exportPending = false
    /**
     * Calls page functions such as signOut and receives their "reply" messages. signOut does
     * nothing while this is null.
     */
    private var bridge: ShellBridge? = null
    /**
     * Holds the note id that was current when a block menu was last accepted.
     */
    private var controlOwner: String? = null
    /**
     * Cleared to null after a confirmed sign-out.
     */
    private var draftOwner: String? = null
    /**
     * While true, signOut refuses even when the capture text is blank.
     */
    private var draftStorageFailed = false
    /**
     * Tracks the native pane and current note. The route, shown and changed messages feed it, and
     * gate and sign-out reset it.
     */
    private val nativeNav = NativeNavigation()
    private val create = NativeCreate()
    /**
     * Must be initialized before any message arrives, because the attachment, gate and sign-out
     * paths use it.
     */
    private lateinit var attachmentDownloads: AttachmentDownloads

    // Handles a message posted by the business page through its web message listener;
    // only main-frame messages from the app origin on an app page are acted on.
    private fun receiveBusinessMessage(view: WebView, message: WebMessageCompat, sourceOrigin: Uri, isMainFrame: Boolean) {
        // Trimming '/' lets the origin match with or without a trailing slash. A null page URL is
        // checked as an empty string.
        if (view == business && isMainFrame && sourceOrigin.toString().trimEnd('/') == "https://os.norbenor.com" && WebPolicy.app(view.url ?: "")) {
            // Null or malformed data makes JSONObject throw, and runCatching turns that into an
            // early return, so the message is ignored.
            val value = runCatching { JSONObject(message.data ?: "") }.getOrNull() ?: return
            // A missing type reads as an empty string, matches no branch and is ignored.
            when (value.optString("type")) {
                "attachment" -> if (ready && !loginVisible) attachmentDownloads.receive(view, value)
                "externalLink" -> if (ready && !loginVisible) openExternalLink(value.optString("url"))
                "format" -> setEditorFormat(EditorFormat.parse(value.optJSONObject("state")))
                "timeZone" -> applyTimeZone(if (value.isNull("zone")) null else value.optString("zone"))
                "haptic" -> if (ready && nativeNav.pane == NativePane.PAGE) view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)
                "readingMode" -> setReadingMode(value.optBoolean("on"))
                "webOverlay" -> setWebOverlay(value.optBoolean("open"))
                "gate" -> { accessGate = value.optString("gate").ifEmpty { "unknown" }; fileCallback?.onReceiveValue(null); fileCallback = null; actionBusy = false; exportPending = false; runDiagnostics.record(RuntimeEvent.ACCESS_GATE, android.os.SystemClock.elapsedRealtime()); setAttachmentChoice(null); SharedFiles(cacheDir).clear(); setWebOverlay(false); attachmentDownloads.clear(); clearEditorControls(); create.reset(); saveCaptureDraft(); setMenuInfo(null); setTrashTarget(null); exportFile.delete(); ready = false; recovering = false; nativeNav.reset(); syncState = null; setStatus("请完成登录或账号访问验证"); if (accessGate == "login") { widgetHeat.signedOut(); applyTimeZone(null) } else widgetHeat.cancel() }
                "sync" -> {
                    // A missing summary yields a null-parsed state and a pending count of 0.
                    val summary = value.optJSONObject("summary")
                    syncState = SyncState.parse(summary)
                    val pending = summary?.optInt("pending") ?: 0
                    // Parsed state wins only when it has a view. Otherwise the kind picks the
                    // text, e.g. kind "offline" with pending 3 shows the offline line with 3.
                    setStatus(syncState?.takeIf { it.view != null }?.presentation()?.statusLine ?: when (summary?.optString("kind")) {
                        "synced" -> "已同步"
                        "saving" -> "正在保存到手机…"
                        "pending" -> "已保存到手机，待上传 $pending 项"
                        "offline" -> "离线，待上传 $pending 项"
                        "uploadError" -> "上传失败，待上传 $pending 项"
                        "notSaving" -> "当前未保存到设备，请停止编辑并反馈"
                        "syncing" -> "正在同步…"
                        "saveError" -> "保存失败，请勿退出或清理数据"
                        else -> "正在确认同步状态…"
                    })
                }
                "outdated" -> catchUpFe()
                "probe" -> setDiagnostic(if (value.optBoolean("ok")) if (value.optBoolean("restored")) "存储诊断通过：读回上次标记（请在重开后核验）" else "存储诊断通过：首次标记已写入" else "存储诊断失败，请暂停编辑并反馈")
                "ready" -> {
                    // The editor is marked ready only after account binding succeeds. On failure
                    // the editor is stopped and ready stays false.
                    if (!bindAccount()) { stopUnboundEditor(view); return }
                    runDiagnostics.record(RuntimeEvent.EDITOR_READY, android.os.SystemClock.elapsedRealtime())
                    // The draft is restored after ready is set. The page is asked to report its
                    // appearance, which returns as an "appearance" message.
                    ready = true; accessGate = null; setError(null); setStatus("编辑器已就绪"); restoreCaptureDraft(); view.evaluateJavascript("window.candoReportAppearance?.(); void 0", null)
                    // Starts navigation from the note id last saved by the "shown" branch, or from
                    // null if none was saved.
                    nativeNav.initialized(navigation.getString("last-note", null))
                    // Only the diagnostic depends on recovering. The flag reset and widget refresh
                    // run on every ready.
                    if (recovering) setDiagnostic("编辑器已重新打开，请核对已保存内容及同步状态"); recovering = false; widgetHeat.refresh()
                }
                "reply" -> bridge?.receive(value)
                "route" -> nativeNav.webRoute(value.optString("route"))
                "shown" -> { val id = value.optString("objectId"); if (id != nativeNav.currentId) clearEditorControls(); if (WebPolicy.noteRoute(id) != null) { navigation.edit().putString("last-note", id).apply(); nativeNav.shown(id) } }
                "changed" -> { nativeNav.changed(); widgetHeat.refresh() }
                "blockMenu" -> if (ready && !loginVisible && nativeNav.pane == NativePane.PAGE) { setEditorBlock(EditorBlockMenu.parse(value)); controlOwner = nativeNav.currentId }
                "editing" -> setEditing(value.optBoolean("on"))
                "opening" -> if (!bindAccount()) stopUnboundEditor(view)
                "appearance" -> { setAppearanceMode(value.optString("mode").takeIf(listOf("system", "light", "dark")::contains) ?: "system"); setAppearanceDark(value.optBoolean("dark")) }
            }
        }
    }

    /**
     * Guards run in a fixed order. The draft and busy guards also close the confirm prompt; the
     * attachment guard leaves it open.
     */
    private fun signOut() {
        if (captureText.isNotBlank() || draftStorageFailed) { setSignOutConfirm(false); setDiagnostic("Inbox 还有草稿，请先保存到日记或清空草稿，再退出登录"); return }
        if (actionBusy || fileCallback != null) { setSignOutConfirm(false); setDiagnostic("请先完成当前文件或笔记操作"); return }
        if (attachmentDownloads.busy) { setDiagnostic("请先完成附件保存，再退出登录"); return }
        // Returns silently when the editor is not ready, a sign-out is already running, or the
        // login view is shown.
        if (!(ready && !signingOut && !loginVisible)) return
        val view = business ?: return; val webView = bridge ?: return
        // Set before the async call so repeated taps are rejected until the callback clears it.
        signingOut = true
        webView.call("signOut") { result ->
            signingOut = false
            setSignOutConfirm(false)
            // If the view was replaced or the activity is ending, the result is ignored, but the
            // flag and prompt are still reset.
            if (view != business || isDestroyed || isFinishing) return@call
            // A failed call or a non-JSON result counts as unconfirmed, and nothing is cleared.
            val reply = result.getOrNull() as? JSONObject ?: return@call setDiagnostic("退出未完成或结果未确认，请保留应用数据，联网后重试")
            if (!reply.optBoolean("signedOut")) {
                // The session ended without a full sign-out. Local state is reset and the app page
                // reloads, but cookies and stored identity stay.
                if (reply.optBoolean("sessionEnded")) {
                    setDiagnostic("已退出，本机内容已保留；请用原账号重新登录后同步")
                    nativeNav.reset(); create.reset(); syncState = null; ready = false; setEditing(false)
                    widgetHeat.signedOut(); view.loadUrl("https://os.norbenor.com/app/")
                } else setDiagnostic("尚有未上传内容或保存未完成，已阻止退出；请等待同步后重试")
                return@call
            }
            val cookieManager = WebViewCompat.getProfile(view).cookieManager
            // Takes each cookie's name before '=' and requires none to be los_session. Any
            // exception counts as not cleared and aborts before identity is removed.
            if (!runCatching { CookieManagerCompat.getCookieInfo(cookieManager, "https://os.norbenor.com/api/auth/me").none { it.substringBefore(';').substringBefore('=').trim() == "los_session" } }.getOrDefault(false)) { setDiagnostic("退出会话清理尚未确认，暂不允许换账号，请联网后重试"); return@call }
            // Persists the cookie state before the stored user id is removed.
            cookieManager.flush()
            // Uses commit rather than apply so the write result can be reported in the final
            // diagnostic.
            val identityCleared = getSharedPreferences("business-identity", MODE_PRIVATE).edit().remove("user-id").commit()
            // Removing last-note keeps the next ready from reopening the previous account's note.
            SharedFiles(cacheDir).clear(); navigation.edit().remove("last-note").apply(); captureText = ""; setCaptureError(null); create.reset(); setMenuInfo(null); setTrashTarget(null); exportFile.delete(); nativeNav.reset(); syncState = null; draftOwner = null; setEditing(false); ready = false
            widgetHeat.signedOut()
            setDiagnostic(if (identityCleared) "已退出登录" else "已退出，但账号隔离信息未清理成功，请反馈")
            setStatus("请重新登录"); view.loadUrl("https://os.norbenor.com/app/")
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
    private fun bindBeforeOpen(cookies: CookieManager): Boolean { val preferences = getSharedPreferences("business-identity", MODE_PRIVATE); return LoginIdentity.bindBeforeOpen({ provisionalFlag(preferences) }, { cookieOwner(cookies) }, { userIdCommitted(preferences) }) }
}
