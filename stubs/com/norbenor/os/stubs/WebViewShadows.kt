/*
 * Stand-in for the Android System WebView (the renderer and androidx.webkit's provider), as
 * Robolectric shadows: the four features of WebCapabilities.required (and MULTI_PROCESS, which
 * MULTI_PROFILE needs) are supported, profiles come from WebProfiles, getCookieInfo answers from a
 * profile's jar, web message listeners and document-start scripts are kept per view, a view takes
 * the frame its parent lays out, and loads, scripts and renderer ends go to EditorPage.
 * Registered in src/test/resources/robolectric.properties.
 */
package com.norbenor.os.stubs

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.webkit.CookieManagerCompat
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.ScriptHandler
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import androidx.webkit.WebViewRenderProcess
import androidx.webkit.internal.ApiFeature
import androidx.webkit.internal.ProfileStoreImpl
import com.norbenor.os.WebCapabilities
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

@Implements(WebView::class)
class ShadowEditorWebView : ShadowWebView() {
    @RealObject private lateinit var real: WebView
    class Listener(val name: String, val origins: Set<String>, val listener: WebViewCompat.WebMessageListener)
    class Script(val script: String, val origins: Set<String>)
    val listeners = mutableListOf<Listener>()
    val scripts = mutableListOf<Script>()
    /** The page this view shows, or null before the first load. */
    var page: EditorPage.Page? = null
    var destroyed = false; private set

    @Implementation override fun loadUrl(url: String) { super.loadUrl(url); real.setWillNotDraw(false); EditorPage.load(real, url) }

    @Implementation override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        EditorPage.loadData(real, baseUrl.orEmpty(), data.orEmpty())
    }

    @Implementation override fun reload() { super.reload(); real.url?.let { EditorPage.load(real, it) } }

    @Implementation override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        EditorPage.evaluate(real, script, callback)
    }

    /** The renderer takes the frame the parent lays out (so onSizeChanged runs, as on a device). */
    @Implementation protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
        real.PrivateAccess().super_setFrame(left, top, right, bottom)

    /** The renderer's picture, as plain lines of text. */
    @Implementation protected fun onDraw(canvas: Canvas) {
        val density = real.resources.displayMetrics.density
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 16 * density }
        EditorPage.visibleText(real).forEachIndexed { i, line -> canvas.drawText(line, 16 * density, (i + 1.5f) * 24 * density, paint) }
    }

    @Implementation protected fun stopLoading() { page?.let { if (!it.loaded) it.alive = false } }

    @Implementation override fun destroy() {
        super.destroy()
        destroyed = true
        page?.alive = false
        synchronized(WebProfiles) { WebProfiles.views.remove(real) }
    }

    companion object {
        fun of(view: WebView): ShadowEditorWebView = Shadow.extract(view)
    }
}

@Implements(WebViewCompat::class, isInAndroidSdk = false)
class ShadowWebViewCompat {
    companion object {
        @JvmStatic @Implementation
        fun setProfile(view: WebView, name: String) {
            WebProfiles.profile(name)
            synchronized(WebProfiles) { WebProfiles.views[view] = name }
        }

        @JvmStatic @Implementation
        fun getProfile(view: WebView): Profile = WebProfiles.of(view)

        /**
         * This is fixed at true here, while WebViewCompat.isMultiProcessEnabled reports whether
         * the installed WebView runs its renderer in a separate process.
         */
        @JvmStatic @Implementation
        fun isMultiProcessEnabled() = true

        @JvmStatic @Implementation
        fun addWebMessageListener(view: WebView, jsObjectName: String, allowedOriginRules: Set<String>, listener: WebViewCompat.WebMessageListener) {
            ShadowEditorWebView.of(view).listeners += ShadowEditorWebView.Listener(jsObjectName, allowedOriginRules, listener)
        }

        @JvmStatic @Implementation
        fun removeWebMessageListener(view: WebView, jsObjectName: String) {
            ShadowEditorWebView.of(view).listeners.removeAll { it.name == jsObjectName }
        }

        @JvmStatic @Implementation
        fun addDocumentStartJavaScript(view: WebView, script: String, allowedOriginRules: Set<String>): ScriptHandler {
            val entry = ShadowEditorWebView.Script(script, allowedOriginRules)
            ShadowEditorWebView.of(view).scripts += entry
            return ScriptHandler { ShadowEditorWebView.of(view).scripts.remove(entry) }
        }

        /** terminate() ends the renderer the way WebView does: the client gets onRenderProcessGone. */
        @JvmStatic @Implementation
        fun getWebViewRenderProcess(view: WebView): WebViewRenderProcess? =
            if (ShadowEditorWebView.of(view).destroyed) null
            else object : WebViewRenderProcess() {
                override fun terminate(): Boolean { EditorPage.rendererGone(view, crashed = false); return true }
            }
    }
}

@Implements(CookieManagerCompat::class, isInAndroidSdk = false)
class ShadowCookieManagerCompat {
    companion object {
        /**
         * This answers only for a ProfileCookies jar and throws for any other CookieManager,
         * whereas the library throws only when the WebView lacks the GET_COOKIE_INFO feature.
         */
        @JvmStatic @Implementation
        fun getCookieInfo(cookieManager: CookieManager, url: String): List<String> =
            (cookieManager as? ProfileCookies)?.info(url)
                ?: throw UnsupportedOperationException("This method is not supported by the current version of the framework and the current WebView APK")
    }
}

@Implements(ApiFeature::class, isInAndroidSdk = false)
class ShadowApiFeature {
    @RealObject private lateinit var real: ApiFeature

    /**
     * Support is fixed to WebCapabilities.required plus MULTI_PROCESS, where the library asks the
     * installed WebView APK which features it supports.
     */
    @Implementation
    fun isSupportedByWebView(): Boolean =
        real.publicFeatureName in WebCapabilities.required || real.publicFeatureName == WebViewFeature.MULTI_PROCESS
}

@Implements(ProfileStoreImpl::class, isInAndroidSdk = false)
class ShadowProfileStoreImpl {
    companion object {
        @JvmStatic @Implementation
        fun getInstance(): ProfileStore = WebProfiles.store
    }
}
