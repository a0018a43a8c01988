/*
 * Stand-in for the sign-in service on WebPolicy.HOST. Loading WebPolicy.LOGIN in a WebView shows
 * its form; submitting it (the first form of each WebView at once while autoSubmit holds, else
 * through submit) issues a session for [SignInService.user], sets the los_session cookie in that
 * view's profile and sends the page to the login URL's redirect (the app URL, where LoginSession
 * finishes). GET WebPolicy.ME answers {user:{id}, access} for a session it issued and not
 * revoked, 401 otherwise, and 426 when the request's X-Client-Build is below minClientBuild.
 */
package com.norbenor.os.stubs

import android.webkit.WebView
import com.norbenor.os.ClientBuild
import com.norbenor.os.WebPolicy
import java.net.URI
import java.net.URL
import java.net.URLDecoder
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.UUID
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

object SignInService {
    const val COOKIE = "los_session"
    /** The account id that signs in. */
    @Volatile var user = ""
    @Volatile var access: String? = "ok"
    @Volatile var displayName = ""
    @Volatile var email = ""
    @Volatile var avatarUrl: String? = null
    /** Clients whose X-Client-Build is lower get 426; null accepts every build. */
    @Volatile var minClientBuild: Int? = null
    /** True: loading the login page signs in at once; false: it waits for [submit]. */
    @Volatile var autoSubmit = true
    private val sessions = ConcurrentHashMap<String, String>()

    internal fun reset() {
        user = UUID.randomUUID().toString(); access = "ok"; displayName = ""; email = ""; avatarUrl = null
        minClientBuild = null; autoSubmit = true; sessions.clear(); synchronized(submitted) { submitted.clear() }
    }

    fun issue(account: String = user): String = UUID.randomUUID().toString().also { sessions[it] = account }

    fun revoke(token: String) { sessions.remove(token) }

    /** The account of a session token, or null for one this service did not issue or revoked. */
    fun account(token: String?): String? = token?.let { sessions[it] }

    fun cookie(token: String) =
        "$COOKIE=$token; Path=/; Expires=${DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusDays(30))}; Secure; HttpOnly; SameSite=Lax"

    /** Leaves [profile] signed in, as an earlier sign-in would have; returns the session token. */
    fun signIn(profile: String = WebPolicy.BUSINESS_PROFILE): String =
        issue().also { WebProfiles.profile(profile).cookies.set(WebPolicy.ORIGIN, cookie(it)) }

    internal fun serves(url: String) =
        WebPolicy.uri(url)?.let { it.host == WebPolicy.HOST && it.rawPath == URI(WebPolicy.LOGIN).rawPath } == true

    private val submitted = WeakHashMap<WebView, Boolean>()

    /** The login form is shown; with [autoSubmit] the first form in each WebView is submitted, a form shown again waits. */
    internal fun shown(page: EditorPage.Page) {
        if (autoSubmit && synchronized(submitted) { submitted.put(page.view, true) == null }) EditorPage.later(page) { submit(page.view) }
    }

    /** The user submits the login form shown in [view]. */
    fun submit(view: WebView) {
        val page = EditorPage.page(view)?.takeIf { it.alive && serves(it.url) } ?: return
        WebProfiles.of(view).cookies.set(page.url, cookie(issue()))
        val redirect = URI(page.url).rawQuery.orEmpty().split('&').firstOrNull { it.startsWith("redirect=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") } ?: "/"
        EditorPage.navigate(view, URI(page.url).resolve(redirect).toString(), gesture = false, redirect = true)
    }

    internal fun answer(url: URL, header: (String) -> String?): StubResponse {
        if (url.path != URL(WebPolicy.ME).path) return StubResponse(404)
        minClientBuild?.let { min ->
            if ((header(ClientBuild.HEADER)?.toIntOrNull() ?: 0) < min) return StubResponse(426, """{"error":"client outdated"}""".toByteArray())
        }
        val token = header("Cookie")?.split(';')?.map { it.trim() }?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=')
        val id = account(token) ?: return StubResponse(401, """{"error":"unauthorized"}""".toByteArray())
        return StubResponse(200, JSONObject().put("user", JSONObject().put("id", id)).put("access", access).toString().toByteArray())
    }
}
