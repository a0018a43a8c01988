/*
 * Streams a file from a WebView to a temporary cache file in numbered messages, then hands it to a
 * save location or a share callback. receive() takes begin, chunk, end and abort messages, writes
 * them through AttachmentTransfer and acknowledges each one back to the page. After end, pending
 * is set and launch is called; save() or share() then copies the file on a worker thread and
 * deletes it. The fields id, source, pending and copying together guard against overlapping
 * transfers, and every main-thread callback runs through handler.
 */
package com.norbenor.os

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.webkit.WebView
import java.io.File
import java.io.FileInputStream
import org.json.JSONObject
import java.util.UUID

/**
 * The restored values let a finished but unsaved file outlive recreation of this object. Its cache
 * file is reused only when restoredPending is true and restoredToken has the 36-character UUID
 * shape.
 */
class AttachmentDownloads(
    private val context: Context,
    restoredPending: Boolean,
    restoredToken: String?,
    restoredName: String?,
    private val launch: (String) -> Unit,
    private val notice: (String) -> Unit
) {
    private val handler = Handler(Looper.getMainLooper())
    private val file = File(
        context.cacheDir,
        "attachment-${restoredToken.takeIf { restoredPending && it != null && Regex("[a-fA-F0-9-]{36}").matches(it) } ?: UUID.randomUUID()}.tmp"
    )
    private val transfer = AttachmentTransfer(file)
    private var id: String? = null
    private var source: WebView? = null
    private var copying = false
    var pending = restoredPending
        private set
    /**
     * restoredName is passed through the same sanitizer as names arriving in begin messages.
     */
    var name = AttachmentTransfer.name(restoredName ?: "附件")
        private set
    /**
     * The token is the UUID part of the cache file name, so passing it back as restoredToken finds
     * the same file.
     */
    val token = file.nameWithoutExtension.substringAfter("attachment-")

    init {
        if (!pending) file.delete()
        // Removes other attachment files older than 24 hours, which cleans up earlier instances
        // that never saved; the current file is always kept.
        context.cacheDir.listFiles()
            ?.filter { it.name.matches(Regex("attachment-[a-fA-F0-9-]{36}\\.tmp")) && it != file && System.currentTimeMillis() - it.lastModified() > 24L * 60L * 60L * 1000L }
            ?.forEach(File::delete)
    }

    /**
     * True while a transfer is running, a file is waiting for save or share, or a copy is in
     * progress.
     */
    val busy: Boolean
        get() = id != null || pending || copying

    private fun ack(view: WebView, id: String, seq: Int, ok: Boolean) {
        // Calls a page function with the message id, its sequence and the result; id is
        // JSON-quoted so it is a valid string literal.
        view.evaluateJavascript(
            "window.candoAttachmentAck?.(${JSONObject.quote(id)},$seq,$ok); void 0",
            null
        )
    }

    /**
     * Fires 30 seconds after the last accepted message that was not end, and drops the transfer.
     */
    private val timeout = Runnable {
        interrupt()
        notice("附件准备超时，请重新点击下载")
    }

    fun interrupt() {
        handler.removeCallbacks(timeout)
        id = null
        source = null
        // Keeps the file once it is pending or being copied, because save() or share() still needs
        // it.
        if (!pending && !copying) transfer.abort()
    }

    fun clear() {
        pending = false
        interrupt()
    }

    fun receive(view: WebView, message: JSONObject) {
        val op = message.optString("op")
        if (op == "busy") {
            notice("正在准备附件，请稍候再下载")
            return
        }
        val messageId = message.optString("id")
        if (!messageId.matches(Regex("[a-fA-F0-9-]{36}"))) return
        val seq = message.optInt("seq", -1)
        // Reports an abort only when nothing is in progress; otherwise a valid abort is handled
        // below.
        if (op == "abort" && id == null && !pending && !copying) {
            notice("无法读取附件，请重新点击下载")
            return
        }
        if (op == "begin") {
            if (busy) {
                ack(view, messageId, seq, false)
                notice("请先完成当前文件保存")
                return
            }
            val size = message.opt("size") as? Number
            // The size must be an integral number, so 2048.0 passes while 2.5 fails because 2.5
            // differs from its truncation 2.
            if (seq != 0 || size == null || size.toDouble() != size.toLong().toDouble()) {
                ack(view, messageId, seq, false)
                return
            }
            runCatching { transfer.begin(size.toLong()) }.onFailure {
                ack(view, messageId, seq, false)
                notice("无法准备附件，请重试")
                return
            }
            id = messageId
            source = view
            name = AttachmentTransfer.name(message.optString("name"))
            notice("正在准备附件…")
        } else {
            // Messages are accepted only for the current transfer id from the same WebView that
            // began it.
            if (messageId != id || source != view) return
            if (op == "abort") {
                interrupt()
                notice("附件未保存，请重新点击下载")
                return
            }
            runCatching {
                when (op) {
                    "chunk" -> {
                        val text = message.getString("data")
                        // 87384 is the Base64 length of 65,536 bytes, which matches the per-chunk
                        // limit in AttachmentTransfer.append.
                        require(text.length <= 87384)
                        val bytes = Base64.decode(text, Base64.NO_WRAP)
                        transfer.append(seq, bytes)
                    }
                    "end" -> transfer.finish(seq)
                    else -> error("未知附件消息")
                }
            }.onFailure {
                // Any failure, including a sequence gap or a bad Base64 string, acks false and
                // discards the partial file.
                ack(view, messageId, seq, false)
                interrupt()
                notice("附件准备失败，未保存不完整文件")
                return
            }
        }
        // Every accepted message cancels the previous timeout.
        handler.removeCallbacks(timeout)
        ack(view, messageId, seq, true)
        if (op == "end") {
            this.id = null
            source = null
            // pending is set before launch so that a failure in launch can reset it and delete the
            // finished file.
            pending = true
            runCatching { launch(name) }.onFailure {
                pending = false
                file.delete()
                notice("无法打开保存窗口，请重试")
            }
        } else {
            // Rearms the timeout after begin and after each chunk.
            handler.postDelayed(timeout, 30_000)
        }
    }

    fun save(uri: Uri?) {
        if (!pending) return
        // Clearing pending first makes a second call do nothing.
        pending = false
        if (uri == null) {
            file.delete()
            notice("已取消附件保存")
            return
        }
        copying = true
        val input = runCatching { FileInputStream(file) }.getOrNull()
        if (input == null) {
            copying = false
            notice("附件临时文件已失效，请重新下载")
            return
        }
        Thread {
            val saved = runCatching {
                // Mode "wt" truncates the target so that older content is not left behind the
                // copied bytes.
                input.use { source ->
                    context.contentResolver.openOutputStream(uri, "wt")
                        ?.use { target -> source.copyTo(target) }
                        ?: error("无法写入")
                }
            }
            // The temporary file is deleted whether or not the copy succeeded.
            file.delete()
            // copying and notice are handled back on the main thread.
            handler.post {
                copying = false
                notice(
                    if (saved.isSuccess)
                        "附件已保存"
                    else
                        "附件保存失败，请重新下载；目标位置可能留有不完整文件"
                )
            }
        }.start()
    }

    fun share(send: (File) -> Unit) {
        if (!pending || copying) return
        pending = false
        copying = true
        val input = runCatching { FileInputStream(file) }.getOrNull()
        if (input == null) {
            copying = false
            notice("附件临时文件已失效，请重新下载")
            return
        }
        // The name is captured before the thread starts so a later begin cannot change it
        // mid-copy.
        val shareName = name
        Thread {
            val shared = runCatching { input.use { SharedFiles(context.cacheDir).create(shareName, it) } }
            file.delete()
            handler.post {
                copying = false
                shared.onSuccess(send)
                shared.onFailure { notice("无法准备分享文件，请重新下载") }
            }
        }.start()
    }
}
