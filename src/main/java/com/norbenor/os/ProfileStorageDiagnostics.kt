/*
 * Checks that localStorage and IndexedDB written under one WebView profile stay invisible to
 * another, and reports a single true or false through finish. Each step loads an inline page into
 * one view. The page reads its markers, optionally writes a new one, and reports a JSON result by
 * setting document.title. onReceivedTitle parses that title and hands it to the single pending
 * receive callback. Steps chain through next, and close or any failure stops the chain by clearing
 * active.
 */
package com.norbenor.os

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewCompat
import org.json.JSONObject

class ProfileStorageDiagnostics(
    private val context: Context,
    private val finish: (Boolean) -> Unit,
) {
    private val main = Handler(Looper.getMainLooper())
    private val views = mutableListOf<WebView>()
    private var active = true
    /**
     * Counts steps. The page echoes this number, so a title from an earlier step is ignored.
     */
    private var expectedPhase = 0
    private var receive: ((JSONObject) -> Unit)? = null
    private val origin = "https://profile-probe.example/"
    /** Human-readable description of the current step. */
    var stage = "准备网页存储检查"
        private set

    /**
     * The four steps run in order. First reads nothing and writes first. Second must still read
     * nothing and writes second. Then each view rereads and must find only its own marker.
     */
    fun start(first: String, second: String) {
        val firstView = make(first)
        val secondView = make(second)
        run(firstView, null, "first") {
            run(secondView, null, "second") {
                run(firstView, "first", null) {
                    run(secondView, "second", null) {
                        finish(true)
                    }
                }
            }
        }
    }

    private fun make(profile: String): WebView {
        val web = WebView(context)
        views += web
        // The profile is set before any page loads in the view.
        WebViewCompat.setProfile(web, profile)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.allowFileAccess = false
        web.settings.allowContentAccess = false
        web.settings.blockNetworkLoads = true
        web.webViewClient = object : WebViewClient() {
            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                views.remove(view)
                view.destroy()
                if (active) finish(false)
                // Returning true reports the crash as handled; the dead view is destroyed and the
                // check fails.
                return true
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onReceivedTitle(view: WebView, title: String?) {
                // Any page title arrives here, so only prefixed titles of up to 1024 characters
                // are parsed.
                if (!active || title == null
                    || !title.startsWith("cando-probe:")
                    || title.length > 1024
                ) return
                val value = runCatching {
                    JSONObject(title.removePrefix("cando-probe:"))
                }.getOrNull() ?: return
                if (value.optInt("phase", -1) != expectedPhase) return
                val current = receive ?: return
                // Cleared before posting so a repeated title cannot deliver a result twice.
                receive = null
                stage = "存储第 $expectedPhase 步收到结果"
                main.post {
                    if (active) current(value)
                }
            }
        }
        return web
    }

    private fun run(
        web: WebView,
        expected: String?,
        write: String?,
        next: () -> Unit,
    ) {
        if (!active) return
        expectedPhase += 1
        stage = "存储第 $expectedPhase 步等待网页结果"
        receive = { result ->
            val local = result.opt("local").takeUnless { it == JSONObject.NULL }
            val indexed = result.opt("indexed").takeUnless { it == JSONObject.NULL }
            val ok = result.optBoolean("ok") &&
                result.optBoolean("noBridge") &&
                result.optBoolean("cookieHidden") &&
                local == expected &&
                indexed == expected
            if (ok) next() else finish(false)
        }
        // quote turns first into a quoted JavaScript string literal; when there is nothing to
        // write, the literal null is used instead.
        val value = write?.let { JSONObject.quote(it) } ?: "null"
        // The page reads both stores before writing, so each reported value shows what earlier
        // steps left behind.
        val html = """<!doctype html><meta charset="utf-8"><script>
        (async () => {
          let db;
          try {
            const local = localStorage.getItem('cando_probe');
            db = await new Promise((resolve, reject) => {
              const r = indexedDB.open('cando_profile_probe', 1);
              r.onupgradeneeded = () => r.result.createObjectStore('probe');
              r.onsuccess = () => resolve(r.result); r.onerror = () => reject(new Error('open'));
              r.onblocked = () => reject(new Error('blocked'));
            });
            const indexed = await new Promise((resolve, reject) => {
              const tx = db.transaction('probe', 'readonly');
              const r = tx.objectStore('probe').get('marker');
              tx.oncomplete = () => resolve(r.result ?? null);
              tx.onabort = tx.onerror = () => reject(new Error('read'));
            });
            const write = $value;
            if (write !== null) {
              localStorage.setItem('cando_probe', write);
              await new Promise((resolve, reject) => {
                const tx = db.transaction('probe', 'readwrite');
                tx.objectStore('probe').put(write, 'marker');
                tx.oncomplete = resolve; tx.onabort = tx.onerror = () => reject(new Error('write'));
              });
            }
            document.title = 'cando-probe:' + JSON.stringify({phase:$expectedPhase, ok:true, local, indexed,
              noBridge:typeof window.candoAndroid === 'undefined',
              cookieHidden:!document.cookie.split(';').some(c => c.trim().startsWith('cando_probe='))});
          } catch (_) { document.title = 'cando-probe:' + JSON.stringify({phase:$expectedPhase, ok:false}); }
          finally { if (db) db.close(); }
        })();
        </script>""".trimIndent()
        // The fixed base URL gives every step the same origin, so both views look up the same
        // storage keys.
        web.loadDataWithBaseURL(origin, html, "text/html", "UTF-8", null)
    }

    fun close() {
        if (!active) return
        active = false
        // Drops queued deliveries so finish and next never run after close.
        main.removeCallbacksAndMessages(null)
        receive = null
        views.forEach {
            it.stopLoading()
            it.destroy()
        }
        views.clear()
    }
}
