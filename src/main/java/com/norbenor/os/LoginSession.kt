/*
 * Runs a sign-in page in its own WebView profile, then moves the resulting session cookie into the
 * business WebView's profile. A finish navigation triggers finishLogin. It reads the login
 * profile's cookies, verifies them off the main thread, and checks the account against the one
 * stored in SharedPreferences. It then copies the cookie and re-verifies it through the business
 * profile before calling onDone. Each result is posted back to the main thread and dropped once
 * close has cleared active.
 */
package com.norbenor.os

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.webkit.CookieManagerCompat
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import androidx.webkit.WebViewCompat
import java.io.ByteArrayInputStream
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

class LoginSession(context: Context, private val business: WebView, private val onState: (String) -> Unit, private val onStopped: () -> Unit, private val onDone: () -> Unit) {
    /**
     * Guards finishLogin against running twice at once. Every failure path resets it so the user
     * can retry, and it stays true after success.
     */
    private var completing = false
    private val main = Handler(Looper.getMainLooper())
    /**
     * A single worker thread keeps the network verification calls off the main thread and runs
     * them in order. close shuts it down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Holds the "user-id" and "provisional" values that LoginIdentity.reserve reads and writes.
     */
    private val owner: SharedPreferences = context.getSharedPreferences("business-identity", Context.MODE_PRIVATE)
    /**
     * A random suffix gives each session a fresh profile name, so one login never reuses another
     * login's cookies or storage.
     */
    private val name = "${WebPolicy.LOGIN_PREFIX}${UUID.randomUUID()}"
    /**
     * Set to false only by close. Posted callbacks check it so that late results after closing are
     * ignored.
     */
    private var active = true
    /**
     * Compose state that is true while the cookie is being handed to the business profile. Every
     * failure after it is set clears it.
     */
    var transferring by mutableStateOf(false)
        private set
    private lateinit var loginProfile: Profile
    val view: WebView = WebView(context).also { login ->
        // 登录页使用独立的临时 Profile，与业务页的 cookie 隔离
        WebViewCompat.setProfile(login, name)
        // Kept so finishLogin and close can reach this profile's cookie manager and web storage
        // after setup.
        loginProfile = WebViewCompat.getProfile(login)
        login.settings.javaScriptEnabled=true
        login.settings.domStorageEnabled=true
        login.settings.userAgentString = UserAgent.web(login.settings.userAgentString)
        login.settings.allowFileAccess=false
        login.settings.allowContentAccess=false
        login.settings.setSupportMultipleWindows(false)
        WebViewCompat.getProfile(login).cookieManager.setAcceptThirdPartyCookies(login, false)
        login.webViewClient=object:WebViewClient(){
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean { close(true); onState("登录页面已停止，请重新打开登录"); onStopped(); return true }
            // Sub-frame navigations are always cancelled. For the main frame, a FINISH result
            // cancels the load and starts finishLogin.
            override fun shouldOverrideUrlLoading(view:WebView,request:WebResourceRequest)=if(!request.isForMainFrame) true else when(WebPolicy.login(request.url.toString())){WebPolicy.LoginNavigation.ALLOW->false;WebPolicy.LoginNavigation.FINISH->{finishLogin();true};WebPolicy.LoginNavigation.BLOCK->{onState("此登录跳转未获允许");true}}
            override fun shouldInterceptRequest(view:WebView,request:WebResourceRequest):WebResourceResponse?{
                if(!request.isForMainFrame) return null
                if(WebPolicy.login(request.url.toString())==WebPolicy.LoginNavigation.ALLOW) return null
                // This callback runs off the UI thread, so finishLogin is posted to the main
                // handler. The request still gets an empty 403 so the page never loads.
                if(WebPolicy.login(request.url.toString())==WebPolicy.LoginNavigation.FINISH) main.post { finishLogin() }
                return WebResourceResponse("text/plain","UTF-8",403,"Forbidden",emptyMap(),ByteArrayInputStream(ByteArray(0)))
            }
        }
        login.loadUrl(WebPolicy.LOGIN)
    }

    private fun finishLogin() {
        if(active&&!completing){
            completing=true
            onState("正在验证登录会话…")
            // Any parse failure or exception becomes null, which stops the flow before any network
            // call.
            val cookie=runCatching{
                SessionCookie.parseAll(CookieManagerCompat.getCookieInfo(loginProfile.cookieManager,WebPolicy.ME))
            }.getOrNull()
            if(cookie==null){completing=false;onState("会话属性未通过校验，请取消后重新登录");return}
            executor.execute{
                val verified=runCatching{verifyMe(cookie.requestHeader)}
                val identity=verified.getOrNull()
                val id=identity?.first
                main.post{if(active){
                    if(id==null){
                        completing=false
                        onState(
                            if (verified.exceptionOrNull() is ClientOutdatedException)
                                ClientBuild.OUTDATED_MESSAGE
                            else "无法验证登录，请检查网络后重试")
                        // Reloads the sign-in page so the user can start over after a failed
                        // verification.
                        view.loadUrl(WebPolicy.LOGIN)
                    }
                    else when(LoginIdentity.reserve(id,identity?.second,{owner.getString("user-id",null)},{owner.getBoolean("provisional",false)},{userId,provisional->owner.edit().putString("user-id",userId).putBoolean("provisional",provisional).commit()})){
                        LoginIdentity.Result.DIFFERENT_ACCOUNT->{completing=false;onState("本机保留了其他账号的数据，请使用原账号登录；换号前需先完成同步并退出")}
                        LoginIdentity.Result.STORAGE_FAILED->{completing=false;onState("无法保存账号隔离信息，未交接会话")}
                        LoginIdentity.Result.ALLOWED->{
                        val handoff=runCatching{
                            val manager:CookieManager=WebViewCompat.getProfile(business).cookieManager
                            transferring=true
                            manager.setCookie(WebPolicy.ORIGIN,cookie.header){result->if(active) if(result){
                                // 交接后以业务页的 cookie 重新验证，确认仍是同一用户
                                val handed=runCatching{manager.flush();SessionCookie.parseAll(CookieManagerCompat.getCookieInfo(manager,WebPolicy.ME))}.getOrNull()
                                // The business profile's cookie must verify to the same id as the
                                // login profile's. A missing cookie, a null id or an exception all
                                // count as unconfirmed.
                                executor.execute{val confirmed=handed!=null&&runCatching{verify(handed.requestHeader)==id}.getOrDefault(false);main.post{if(active)if(!confirmed){transferring=false;onState("业务会话验证失败，尚未打开笔记");completing=false}else onDone()}}
                            } else {transferring=false;completing=false;onState("无法保存会话")}}
                        }.exceptionOrNull()
                        // Catches only exceptions thrown while starting the handoff. Failures
                        // inside the asynchronous setCookie callback are handled there.
                        if(handoff!=null){transferring=false;completing=false;onState("无法完成会话交接，本机数据保留，请取消后重试")}
                    }
                    }
                }}
            }
        }
    }

    /**
     * Does nothing after the first call. When the renderer is gone, stopLoading and clearCache are
     * skipped. The steps go to cleanupLoginSteps, and a false result tells the user cleanup will
     * continue later.
     */
    fun close(rendererGone: Boolean = false) { if (active) { active=false; transferring=false; val clean=cleanupLoginSteps(
        { if (!rendererGone) view.stopLoading() },
        { loginProfile.cookieManager.removeAllCookies { runCatching { loginProfile.cookieManager.flush() } } },
        { loginProfile.webStorage.deleteAllData() },
        { if (!rendererGone) view.clearCache(true) },
        { (view.parent as? ViewGroup)?.removeView(view) },
        { view.destroy() },
        { executor.shutdownNow() }
    ); if (!clean) onState("登录已关闭，临时容器将在下次启动继续清理") } }

    companion object {
        /**
         * Hands every profile name in the store to TemporaryProfiles.clean with a deleter and
         * returns its count.
         */
        fun cleanAbandonedProfiles(): Int { val store = ProfileStore.getInstance(); return TemporaryProfiles.clean(store.allProfileNames) { store.deleteProfile(it) } }
        private fun verify(cookie: String): String? = verifyMe(cookie)?.first
        /**
         * 读取 /api/auth/me 返回的用户 id 与 access；id 缺失或为空时返回 null，
         * access 不是字符串时为 null。
         */
        internal fun verifyMe(cookie: String): Pair<String, String?>? {
            val json = SessionVerification.read(cookie) ?: return null
            val obj = JSONObject(json)
            val me = obj.optJSONObject("user")
            // The id must be a non-blank string. For example, {"user":{"id":42}} yields null
            // because 42 is not a String.
            val id = (me?.opt("id") as? String)?.takeIf { it.isNotBlank() } ?: return null
            return Pair(id, obj.opt("access") as? String)
        }
    }
}
