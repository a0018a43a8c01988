/*
 * Sends named calls to the page script in a WebView and routes each reply back to its callback by
 * a random id. Every call is stored in PendingReplies with a 20-second timeout on the main looper.
 * The path that takes the entry first completes the callback: receive, the timeout or invalidate.
 */
package com.norbenor.os

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import java.util.UUID
import org.json.JSONObject

class ShellBridge(private val view: WebView) {
    private val handler = Handler(Looper.getMainLooper())
    private data class Pending(val timeout: Runnable, val done: (Result<Any?>) -> Unit)
    private val pending = PendingReplies<Pending>()

    fun call(name: String, args: JSONObject = JSONObject(), done: (Result<Any?>) -> Unit = {}) {
        // When WebPolicy.app rejects the current URL, the call fails at once and nothing is
        // registered.
        if (!WebPolicy.app(view.url.orEmpty())) {
            done(Result.failure(IllegalStateException("编辑器未就绪")))
            return
        }
        val id = UUID.randomUUID().toString()
        val timeout = Runnable {
            pending.take(id)?.done?.invoke(Result.failure(IllegalStateException("网页响应超时，结果尚未确认")))
        }
        // The entry is stored before the script runs, so even a fast reply finds it.
        pending.add(id, Pending(timeout, done))
        handler.postDelayed(timeout, 20_000)
        val request = JSONObject().put("id", id).put("name", name).put("args", args)
        view.evaluateJavascript(
            """
            (() => {
              const request = JSON.parse(${JSONObject.quote(request.toString())});
              const send = value => window.candoAndroid.postMessage(JSON.stringify({type:'reply',id:request.id,...value}));
              Promise.resolve().then(() => {
                if (!window.candoShell?.call) throw new Error('notReady');
                return window.candoShell.call(request.name, request.args);
              }).then(value => send({ok:true,value:value ?? null}), () => send({ok:false}));
            })();
        """.trimIndent(),
            null
        )
    }

    fun receive(message: JSONObject) {
        val id = message.optString("id")
        // Ids that are unknown or already settled are ignored.
        val pending = pending.take(id) ?: return
        handler.removeCallbacks(pending.timeout)
        if (message.optBoolean("ok")) {
            val value = message.opt("value")
            pending.done(Result.success(if (value == JSONObject.NULL) null else value))
        } else {
            pending.done(Result.failure(IllegalStateException("网页操作未完成，请保留内容后重试")))
        }
    }

    /**
     * Fails every outstanding call and cancels its timeout, so old callbacks don't wait for
     * replies from a replaced page.
     */
    fun invalidate() {
        pending.drain().forEach {
            handler.removeCallbacks(it.timeout)
            it.done(Result.failure(IllegalStateException("页面已重建，旧操作结果不再有效")))
        }
    }
}
