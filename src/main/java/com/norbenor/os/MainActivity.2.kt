/*
 * Hosts a WebView-based editor and keeps its UI flags in Compose snapshot state, so any composable
 * reading them recomposes when they change. Calls into the editor go through a ShellBridge, and
 * only after the ready flag is set. A file-picker result is filtered down to readable content URIs
 * and handed to a pending WebView callback. An export copies a temporary file to a user-chosen URI
 * on a worker thread and posts the outcome back through the main-thread Handler.
 */
package com.norbenor.os

import android.content.SharedPreferences
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableStateOf
import java.io.FileInputStream
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Worker threads post here so that state writes and UI updates happen on the main thread; the
     * same Handler is passed to WidgetHeatWriter.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Each private xState field is the Compose-observable store, and the property beside it only
     * reads and writes .value, so every assignment to the property triggers recomposition.
     */
    private val businessState = mutableStateOf<WebView?>(null)
    var business: WebView?
        get() = businessState.value
        /**
         * The getter is public but the setter is private, so code outside the activity can read
         * the WebView but never replace it.
         */
        private set(value) {
            businessState.value = value
        }
    private var bridge: ShellBridge? = null
    private val readyState = mutableStateOf(false)
    private var ready: Boolean
        get() = readyState.value
        set(value) {
            readyState.value = value
        }
    private val editingState = mutableStateOf(false)
    private var editing: Boolean
        get() = editingState.value
        set(value) {
            editingState.value = value
        }
    /**
     * Null is a third value, separate from both true and false.
     */
    private val readingModeState = mutableStateOf<Boolean?>(null)
    private var readingMode: Boolean?
        get() = readingModeState.value
        set(value) {
            readingModeState.value = value
        }
    /**
     * The preferences are opened on first access rather than when the activity object is
     * constructed.
     */
    val navigation: SharedPreferences by lazy { getSharedPreferences("navigation", MODE_PRIVATE) }

    /**
     * The bridge is copied into a local so the null check and the call use the same instance. When
     * the editor is not ready, or no bridge exists, it reports failure through done instead of
     * throwing.
     */
    private fun nativeNav(name: String, args: JSONObject, done: (Result<Any?>) -> Unit) {
        val currentBridge = bridge
        if (!ready || currentBridge == null) {
            done(Result.failure(IllegalStateException("编辑器未就绪")))
            return
        }
        currentBridge.call(name, args, done)
    }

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

    private val errorState = mutableStateOf<String?>(null)
    private var error: String?
        get() = errorState.value
        set(value) {
            errorState.value = value
        }
    private val diagnosticState = mutableStateOf<String?>(null)
    private var diagnostic: String?
        get() = diagnosticState.value
        set(value) {
            diagnosticState.value = value
        }
    private val profileProbeRunningState = mutableStateOf(false)
    private var profileProbeRunning: Boolean
        get() = profileProbeRunningState.value
        set(value) {
            profileProbeRunningState.value = value
        }
    private val loginVisibleState = mutableStateOf(false)
    private var loginVisible: Boolean
        get() = loginVisibleState.value
        set(value) {
            loginVisibleState.value = value
        }
    private val pendingLinkState = mutableStateOf<Pair<String, String>?>(null)
    private var pendingLink: Pair<String, String>?
        get() = pendingLinkState.value
        set(value) {
            pendingLinkState.value = value
        }
    private val pendingTodayState = mutableStateOf(false)
    private var pendingToday: Boolean
        get() = pendingTodayState.value
        set(value) {
            pendingTodayState.value = value
        }
    private val statusState = mutableStateOf<String?>(null)
    private var status: String?
        get() = statusState.value
        set(value) {
            statusState.value = value
        }
    private val recoveringState = mutableStateOf(false)
    private var recovering: Boolean
        get() = recoveringState.value
        set(value) {
            recoveringState.value = value
        }
    private val recoveryConfirmState = mutableStateOf(false)
    private var recoveryConfirm: Boolean
        get() = recoveryConfirmState.value
        set(value) {
            recoveryConfirmState.value = value
        }
    private val recoveryTestingState = mutableStateOf(false)
    private var recoveryTesting: Boolean
        get() = recoveryTestingState.value
        set(value) {
            recoveryTestingState.value = value
        }
    private val signOutConfirmState = mutableStateOf(false)
    private var signOutConfirm: Boolean
        get() = signOutConfirmState.value
        set(value) {
            signOutConfirmState.value = value
        }
    private val signingOutState = mutableStateOf(false)
    private var signingOut: Boolean
        get() = signingOutState.value
        set(value) {
            signingOutState.value = value
        }
    /**
     * Set while a picker is open and cleared after one delivery, so each WebView request gets
     * exactly one answer.
     */
    private var fileCallback: ValueCallback<Array<Uri>>? = null
    private var exportPending = false
    private val files = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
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
    private fun exportDocument(uri: Uri?) {
        exportPending = false
        if (uri == null) {
            exportFile.delete()
            setActionBusy(false); diagnostic = "已取消导出"
            return
        }
        // The stream is opened before the file is deleted. On Android's Linux filesystem an open
        // stream keeps reading after its path is removed, so the temporary file never outlives
        // this call.
        val source = runCatching { FileInputStream(exportFile) }.getOrNull()
        if (source == null) {
            setActionBusy(false); diagnostic = "导出临时文件已失效，请重新导出"
            return
        }
        exportFile.delete()
        setActionBusy(true)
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
                setActionBusy(false)
                // Success means the copy finished and both streams closed without throwing.
                diagnostic = if (written) "Markdown 已保存" else "保存失败，请重新导出并选择保存位置"
            }
        }.start()
    }
}
