/*
 * Wires the callbacks and small Compose pieces of the activity's editor and page dialogs: the
 * block menu, format choices, the link editor, the attachment save or share choice, the page info
 * menu and the trash confirmation. A downloaded attachment goes one of two ways. Saving launches
 * the system create-document picker, and its result is written through
 * attachmentDownloads.save(uri). Sharing hands the finished file to shareFile. Every cancel or
 * failure path calls save(null), the same call the picker result makes when the user backs out.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import java.net.URLConnection
import kotlin.io.deleteRecursively
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    private lateinit var attachmentDownloads: AttachmentDownloads
    /**
     * Captured when a share starts and compared when the file is ready, so a file finished under a
     * different value is discarded rather than shared.
     */
    private var loginEpoch = 0
    private var menuId: String? = null
    private val nativeNav = NativeNavigation(this)
    /**
     * The picker gives a null uri on cancel. A non-null file means the write worked. A null file
     * with a non-null uri is reported as a failure. Null for both stays silent. After a success,
     * the document surface reopens only when a menu target exists and the user is neither reading
     * nor editing.
     */
    private val saveAttachment = registerForActivityResult(ActivityResultContracts.CreateDocument("*/*")) { uri ->
        val file = attachmentDownloads.save(uri)
        if (file != null) {
            setDiagnostic("附件已保存：${file.name}")
            if (menuId != null && getReadingMode() != true && !isEditing) openDocumentSurface(true, false)
        } else if (uri != null) {
            setDiagnostic("附件保存失败，请重试")
        }
    }

    private fun onBlockMenuDismiss() { closeEditorControls() }
    private fun onBlockAction(menu: EditorBlockMenu, action: String) = blockAction(menu, action)
    private fun onFormatDismissed() { setFormatChoices(null); returnEditorFocus() }
    private fun onFormatChoice(choices: List<EditorMenuItem>, action: String) {
        // Actions no current choice permits are ignored, and the menu stays open.
        if (choices.any { it.permits(action) }) {
            setFormatChoices(null)
            formatAction(action)
        }
    }
    private fun onLinkDismiss() { setLinkEditor(false); returnEditorFocus() }
    @Composable
    private fun linkEditorField() {
        OutlinedTextField(
            getLinkText(), { setLinkText(it) },
            placeholder = { Text("链接地址") }, singleLine = true,
        )
    }
    @Composable
    private fun linkConfirmButton() {
        TextButton({ setLinkEditor(false); formatAction("link", getLinkText()) }) { Text("确定") }
    }
    @Composable
    private fun linkCancelButton() {
        TextButton({ setLinkEditor(false); returnEditorFocus() }) { Text("取消") }
    }

    private fun onAttachmentDismiss() { setAttachmentChoice(null); attachmentDownloads.save(null) }
    @Composable
    private fun attachmentLabel(text: String) = Text(text)
    @Composable
    private fun saveButton(name: String) {
        TextButton({
            setAttachmentChoice(null)
            // launch can throw. The pending download then gets the same save(null) as a cancelled
            // picker, and an error is shown.
            runCatching { saveAttachment.launch(name) }.onFailure {
                attachmentDownloads.save(null)
                setDiagnostic("无法打开保存窗口，请重试")
            }
        }) { Text("保存到手机") }
    }
    @Composable
    private fun attachmentRow() {
        Row {
            TextButton({
                setAttachmentChoice(null)
                // Read before the asynchronous share so the callback sees the value from when the
                // user tapped.
                val epoch = loginEpoch
                attachmentDownloads.share { file ->
                    // A finished download is only shared while the same login is still active; otherwise its folder is removed.
                    if (isDestroyed || !getReady() || loginEpoch != epoch)
                        file.parentFile?.deleteRecursively()
                    else shareFile(file, URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream")
                }
            }) { Text("分享给其他应用") }
            TextButton({ setAttachmentChoice(null); attachmentDownloads.save(null) }) { Text("取消") }
        }
    }

    private fun onMenuInfoDismiss() { setMenuInfo(null) }
    private fun onToggleFavorite() = nativeNav.toggleFavorite()
    private fun onToggleReading() {
        setMenuInfo(null)
        // A null reading mode counts as off, so the first toggle turns it on.
        val next = getReadingMode() != true
        setReadingMode(next)
    }
    private fun onCopyLink() { transferLink(false) }
    private fun onShareLink() { transferLink(true) }
    /**
     * Only acts when a menu target exists and PageCommands allows trashing. It stores the id with
     * the note's title, or a default label, then closes the info menu.
     */
    private fun onTrashMenu(info: JSONObject) { menuId?.takeIf { PageCommands.canTrash(info, nativeNav.getDayNavigation()) }?.let { setTrashTarget(it to info.optString("title", "这篇笔记")); setMenuInfo(null) } }
    /**
     * The confirmation cannot be dismissed while an action is running.
     */
    private fun onTrashDismiss() { if (!getActionBusy()) setTrashTarget(null) }
}
