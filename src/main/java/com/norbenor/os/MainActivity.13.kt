/*
 * Runs note actions from the native screen by sending named JSON commands through a ShellBridge
 * and handling each reply in a callback: saving diary text, reading page info and conflict counts,
 * trashing, copying and sharing notes. Most actions follow one order: check readiness, the busy
 * flag and that navigation still shows the target page; set busy; call the bridge; clear busy in
 * the callback; then check again that the activity, bridge and page are unchanged before touching
 * the UI. menuId ties menu actions to the page the menu was opened for. The capture draft is
 * stored per user id, and a storage failure blocks capture until a later read or write succeeds.
 */
package com.norbenor.os

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.os.Handler
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import java.io.File
import kotlin.text.Charsets
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Posts background export results back to the main thread and cancels queued persistDraft
     * runs.
     */
    private lateinit var main: Handler
    /**
     * saveCaptureDraft removes any queued run of this before writing, so a pending save does not
     * run again after it.
     */
    private lateinit var persistDraft: Runnable
    private var bridge: ShellBridge? = null
    /**
     * Read before and after the background export in shareMarkdown; if the value changed, the file
     * is deleted instead of shared.
     */
    private var loginEpoch = 0
    /**
     * User id whose draft was last loaded; while null, saveCaptureDraft writes nothing.
     */
    private var draftOwner: String? = null
    /**
     * Set by any failed draft read or write and cleared by a success; while true, capture sends
     * nothing.
     */
    private var draftStorageFailed = false
    private lateinit var nativeNav: NativeNavigation
    private lateinit var create: NativeCreate

    /**
     * Page id the menu was opened for; menu actions run only while navigation still shows this id.
     */
    private var menuId: String? = null

    /**
     * If reading the prefs throws, the failure flag is set and an error shown; a missing id
     * returns with no draft loaded. A second call for the same owner skips the read. The stored
     * draft fills the field only when the field is empty, so text already typed is kept.
     */
    private fun restoreCaptureDraft() {
        val owner = runCatching {
            getSharedPreferences("business-identity", MODE_PRIVATE).getString("user-id", null)
        }.getOrElse {
            draftStorageFailed = true; setCaptureError("账号隔离信息暂时无法读取，请保留应用数据"); return
        } ?: return
        if (draftOwner == owner) return
        runCatching { getCaptureDraft().read(owner) }.onSuccess {
            draftOwner = owner; draftStorageFailed = false
            if (getCaptureText().isEmpty()) setCaptureText(it)
        }.onFailure { draftStorageFailed = true; setCaptureError("草稿暂时无法读取，请保留应用数据并反馈") }
    }

    /**
     * Returns whether the text was written under draftOwner. With no owner it returns true only
     * for an empty field, because then there is nothing to lose.
     */
    private fun saveCaptureDraft(): Boolean {
        main.removeCallbacks(persistDraft)
        val owner = draftOwner ?: return getCaptureText().isEmpty()
        return runCatching { getCaptureDraft().write(owner, getCaptureText()) }.onSuccess {
            draftStorageFailed = false
        }.onFailure {
            draftStorageFailed = true; setCaptureError("草稿未能保存到手机，请勿关闭应用")
        }.isSuccess
    }

    /**
     * On success the field is cleared and the empty draft saved; if that save fails, a warning
     * takes the place of the cleared error. On failure the text and the draft are both kept.
     */
    private fun capture() {
        if (!getReady() || getActionBusy() || getCaptureText().isBlank() || draftStorageFailed) return
        setActionBusy(true)
        val current = bridge ?: return
        current.call("capture", JSONObject().put("text", getCaptureText())) { result ->
            setActionBusy(false)
            if (result.isSuccess) {
                setCaptureText(""); saveCaptureDraft()
                setCaptureError(if (draftStorageFailed) "日记已保存，但草稿清理失败，请勿重复提交" else null)
                create.close(); setDiagnostic("已保存到今天的日记")
            } else {
                setCaptureError("未能确认保存，草稿已保留；请先查看今天日记，避免重复提交")
            }
        }
    }

    private fun openPageMenu() {
        val id = nativeNav.currentId ?: return
        if (!getReady() || getActionBusy() || nativeNav.opening || nativeNav.failure != null) return
        setActionBusy(true)
        val current = bridge ?: return
        current.call("pageInfo", JSONObject().put("id", id)) { result ->
            setActionBusy(false)
            // The reply is dropped if the pane or page changed while the call was pending.
            if (!getReady() || nativeNav.pane != NativePane.PAGE || nativeNav.currentId != id) return@call
            menuId = id
            // Info marked deleted is treated the same as no info.
            setMenuInfo((result.getOrNull() as? JSONObject)?.takeIf { !it.optBoolean("deleted") })
            setMenuConflicts(0)
            if (getMenuInfo() == null) {
                setDiagnostic("无法读取笔记信息，请稍后重试")
                return@call
            }
            val bridge = bridge ?: return@call
            // Conflicts are requested only after valid info arrives, and applied only if the menu
            // still belongs to this id; a non-number reply counts as 0.
            bridge.call("pageConflicts", JSONObject().put("id", id)) { conflict ->
                if (menuId == id && getMenuInfo() != null) setMenuConflicts((conflict.getOrNull() as? Number)?.toInt() ?: 0)
            }
        }
    }

    private fun setReadingMode(on: Boolean) {
        if (getReady()) bridge?.call("setReadingMode", JSONObject().put("on", on))
    }

    /**
     * The menu info is cleared before the checks, so the menu closes even when the action is
     * refused; id is put into the caller's args object.
     */
    fun pageAction(name: String, args: JSONObject) {
        val id = menuId ?: return
        setMenuInfo(null)
        if (!getReady() || nativeNav.currentId != id || getActionBusy()) return
        setActionBusy(true)
        val current = bridge ?: return
        current.call(name, args.put("id", id)) { result ->
            setActionBusy(false)
            if (result.isFailure) setDiagnostic("操作未完成，请稍后重试")
        }
    }

    private fun transferLink(share: Boolean) {
        val id = menuId ?: return
        // With no link, the method returns before the menu info is cleared.
        val url = PageCommands.link(id) ?: return
        setMenuInfo(null)
        if (!getReady() || nativeNav.currentId != id || getActionBusy()) return
        runCatching {
            if (share) startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, url), "分享笔记链接"))
            else {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("笔记链接", url))
                setDiagnostic("已复制链接")
            }
        }.onFailure { setDiagnostic(if (share) "无法打开系统分享，请使用复制链接" else "复制失败，请重试") }
    }

    fun copyNoteText() {
        val id = menuId ?: return
        val current = bridge ?: return
        setMenuInfo(null)
        if (!getReady() || nativeNav.currentId != id || getActionBusy()) return
        setActionBusy(true)
        current.call("pageMarkdown", JSONObject().put("id", id)) { result ->
            setActionBusy(false)
            // The reply is dropped if the activity was destroyed or the bridge replaced during the
            // call.
            if (isDestroyed || this.bridge !== current || !getReady()) return@call
            val document = MarkdownDocument.parse(result.getOrNull())
            if (document == null) setDiagnostic("暂时无法复制，请等待笔记保存后重试")
            else if (!PageCommands.copyable(document.text)) setDiagnostic("这篇笔记较大，请使用 Markdown 文件导出")
            else runCatching {
                getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText("笔记全文", document.text))
                setDiagnostic("已复制全文（Markdown）")
            }.onFailure { setDiagnostic("复制失败，请使用 Markdown 文件导出") }
        }
    }

    private fun trashNote(id: String) {
        val current = bridge ?: return
        // Trashing needs the page pane showing this id outside day navigation; otherwise only the
        // trash target is cleared.
        if (!getReady() || getActionBusy() || nativeNav.currentId != id || nativeNav.pane != NativePane.PAGE || nativeNav.dayNavigation) {
            setTrashTarget(null)
            return
        }
        setActionBusy(true)
        current.call("pageTrash", JSONObject().put("id", id)) { result ->
            setActionBusy(false)
            setTrashTarget(null)
            if (isDestroyed || this.bridge !== current || !getReady()) return@call
            if (result.isSuccess) {
                // Removes the saved last-note entry if it points at the trashed page.
                if (getNavigation().getString("last-note", null) == id) getNavigation().edit().remove("last-note").apply()
                nativeNav.selectTab(1)
                setDiagnostic("已移到回收站，可在电脑端恢复")
            } else {
                setDiagnostic("未能确认移到回收站，请查看笔记状态后再操作")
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
            setDiagnostic("无法打开文件分享，请使用保存到手机")
        }
    }

    fun shareMarkdown() {
        val currentEpoch = loginEpoch
        val id = menuId ?: return
        val current = bridge ?: return
        setMenuInfo(null)
        if (!getReady() || getActionBusy() || nativeNav.currentId != id) return
        setActionBusy(true)
        current.call("pageMarkdown", JSONObject().put("id", id)) { result ->
            val document = MarkdownDocument.parse(result.getOrNull())
            // Busy is cleared here on early exit; otherwise it stays set until the background
            // write finishes.
            if (document == null || !getReady() || this.bridge !== current || isDestroyed) {
                setActionBusy(false); setDiagnostic("无法准备分享，请等待笔记保存后重试"); return@call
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
                    setActionBusy(false)
                    saved.onSuccess { file ->
                        if (!isDestroyed && getReady() && this.bridge === current && this.loginEpoch == currentEpoch) shareFile(file, "text/markdown") else file.parentFile?.deleteRecursively()
                    }.onFailure { setDiagnostic("无法准备分享文件，请重试") }
                }
            }.start()
        }
    }
}
