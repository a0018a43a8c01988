/*
 * Stand-in for the WebView's profiles (androidx.webkit Profile and ProfileStore, part of the
 * Android System WebView, which these machines lack). Each named profile keeps its own cookie jar,
 * web storage (localStorage and IndexedDB records per origin) and service-worker settings, apart
 * from every other profile, as the WebView keeps them. "Default" always exists; a profile that a
 * live WebView uses cannot be deleted.
 */
package com.norbenor.os.stubs

import android.os.Handler
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ServiceWorkerClient
import android.webkit.ServiceWorkerController
import android.webkit.ServiceWorkerWebSettings
import android.webkit.ValueCallback
import android.webkit.WebStorage
import android.webkit.WebView
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import java.net.URI
import java.time.Instant
import java.time.ZoneOffset
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.WeakHashMap

object WebProfiles {
    const val DEFAULT = Profile.DEFAULT_PROFILE_NAME
    private val profiles = linkedMapOf<String, StubProfile>()
    /** Live (not destroyed) WebViews and the profile each uses. */
    internal val views = WeakHashMap<WebView, String>()

    @Synchronized fun reset() { profiles.clear(); views.clear(); profiles[DEFAULT] = StubProfile(DEFAULT) }

    @Synchronized fun profile(name: String): StubProfile = profiles.getOrPut(name) { StubProfile(name) }

    @Synchronized fun names(): List<String> = profiles.keys.toList()

    fun of(view: WebView): StubProfile = profile(synchronized(this) { views[view] } ?: DEFAULT)

    val store = object : ProfileStore {
        override fun getOrCreateProfile(name: String): Profile = profile(name)
        override fun getProfile(name: String): Profile? = synchronized(this@WebProfiles) { profiles[name] }
        override fun getAllProfileNames(): List<String> = names()
        override fun deleteProfile(name: String): Boolean = synchronized(this@WebProfiles) {
            if (name == DEFAULT || name in views.values) throw IllegalStateException("Profile $name is in use")
            profiles.remove(name) != null
        }
    }
}

class StubProfile(private val name: String) : Profile {
    val cookies = ProfileCookies()
    val storage = ProfileStorage()
    val workers = ProfileWorkers()
    private val geolocation = GeolocationPermissions()
    override fun getName() = name
    override fun getCookieManager(): CookieManager = cookies
    override fun getWebStorage(): WebStorage = storage
    override fun getGeolocationPermissions() = geolocation
    override fun getServiceWorkerController(): ServiceWorkerController = workers
}

/** localStorage and IndexedDB records of one profile, by origin. */
class ProfileStorage : WebStorage() {
    val local = mutableMapOf<String, MutableMap<String, String>>()
    val indexed = mutableMapOf<String, MutableMap<String, String>>()
    override fun deleteOrigin(origin: String) { local.remove(origin.trimEnd('/')); indexed.remove(origin.trimEnd('/')) }
    override fun deleteAllData() { local.clear(); indexed.clear() }
}

class ProfileWorkers : ServiceWorkerController() {
    var client: ServiceWorkerClient? = null
    private val settings = object : ServiceWorkerWebSettings() {
        var cache = -1; var content = true; var file = false; var block = false
        override fun setCacheMode(mode: Int) { cache = mode }
        override fun getCacheMode() = cache
        override fun setAllowContentAccess(allow: Boolean) { content = allow }
        override fun getAllowContentAccess() = content
        override fun setAllowFileAccess(allow: Boolean) { file = allow }
        override fun getAllowFileAccess() = file
        override fun setBlockNetworkLoads(flag: Boolean) { block = flag }
        override fun getBlockNetworkLoads() = block
    }
    override fun getServiceWorkerWebSettings(): ServiceWorkerWebSettings = settings
    override fun setServiceWorkerClient(client: ServiceWorkerClient?) { this.client = client }
}

/** A profile's cookie jar: Set-Cookie strings in, Cookie lines and Chromium's attribute lines out. */
class ProfileCookies : CookieManager() {
    private class Cookie(
        val name: String, val value: String, val domain: String, val hostOnly: Boolean, val path: String,
        val expires: Instant?, val secure: Boolean, val httpOnly: Boolean, val sameSite: String?,
    )

    private val jar = mutableListOf<Cookie>()
    private val thirdParty = WeakHashMap<WebView, Boolean>()
    private var accept = true
    var flushes = 0; private set

    /** Stores one Set-Cookie string for [url]; false when the browser would refuse it. */
    @Synchronized fun set(url: String, header: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        val host = uri.host?.lowercase(Locale.ROOT) ?: return false
        val parts = header.split(';').map { it.trim() }
        val name = parts.first().substringBefore('=', "").trim()
        if (name.isEmpty()) return false
        val attrs = parts.drop(1).filter { it.isNotEmpty() }
            .associate { it.substringBefore('=').trim().lowercase(Locale.ROOT) to it.substringAfter('=', "").trim() }
        val domain = attrs["domain"]?.removePrefix(".")?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() }
        if (domain != null && host != domain && !host.endsWith(".$domain")) return false
        val secure = "secure" in attrs
        if (secure && uri.scheme != "https") return false
        val path = attrs["path"]?.takeIf { it.startsWith("/") }
            ?: uri.rawPath.orEmpty().substringBeforeLast('/', "").ifEmpty { "/" }
        val expires = attrs["max-age"]?.toLongOrNull()?.let { Instant.now().plusSeconds(it) }
            ?: attrs["expires"]?.let { runCatching { ZonedDateTime.parse(it, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant() }.getOrNull() }
        val cookie = Cookie(name, parts.first().substringAfter('='), domain ?: host, domain == null, path, expires,
            secure, "httponly" in attrs, attrs["samesite"]?.lowercase(Locale.ROOT))
        jar.removeAll { it.name == name && it.domain == cookie.domain && it.path == path }
        if (expires == null || expires.isAfter(Instant.now())) jar += cookie
        return true
    }

    @Synchronized private fun matching(url: String): List<Cookie> {
        val uri = runCatching { URI(url) }.getOrNull() ?: return emptyList()
        val host = uri.host?.lowercase(Locale.ROOT) ?: return emptyList()
        val path = uri.rawPath.orEmpty().ifEmpty { "/" }
        val now = Instant.now()
        jar.removeAll { it.expires?.isAfter(now) == false }
        return jar.filter {
            (host == it.domain || !it.hostOnly && host.endsWith(".${it.domain}")) &&
                (path == it.path || path.startsWith(it.path.trimEnd('/') + "/")) &&
                (!it.secure || uri.scheme == "https")
        }.sortedByDescending { it.path.length }
    }

    /** What CookieManagerCompat.getCookieInfo gives: one line per cookie, with its attributes. */
    fun info(url: String): List<String> = matching(url).map {
        buildString {
            append("${it.name}=${it.value}; domain=${if (it.hostOnly) it.domain else "." + it.domain}; path=${it.path}")
            it.expires?.let { e -> append("; expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(e.atZone(ZoneOffset.UTC))) }
            if (it.secure) append("; secure")
            if (it.httpOnly) append("; httponly")
            it.sameSite?.let { s -> append("; samesite=$s") }
        }
    }

    /** document.cookie of a page at [url]: HttpOnly cookies stay hidden. */
    fun script(url: String): List<String> = matching(url).filter { !it.httpOnly }.map { "${it.name}=${it.value}" }

    fun value(url: String, name: String): String? = matching(url).firstOrNull { it.name == name }?.value

    private fun <T> later(callback: ValueCallback<T>?, value: T) {
        if (callback != null) Handler(Looper.getMainLooper()).post { callback.onReceiveValue(value) }
    }

    override fun setAcceptCookie(accept: Boolean) { this.accept = accept }
    override fun acceptCookie() = accept
    @Synchronized override fun setAcceptThirdPartyCookies(webview: WebView, accept: Boolean) { thirdParty[webview] = accept }
    @Synchronized override fun acceptThirdPartyCookies(webview: WebView) = thirdParty[webview] ?: false
    override fun setCookie(url: String, value: String) { set(url, value) }
    override fun setCookie(url: String, value: String, callback: ValueCallback<Boolean>?) = later(callback, set(url, value))
    override fun getCookie(url: String): String? =
        matching(url).joinToString("; ") { "${it.name}=${it.value}" }.ifEmpty { null }
    override fun getCookie(url: String, privateBrowsing: Boolean): String? = getCookie(url)
    @Synchronized override fun removeSessionCookie() { jar.removeAll { it.expires == null } }
    override fun removeSessionCookies(callback: ValueCallback<Boolean>?) =
        later(callback, synchronized(this) { jar.removeAll { it.expires == null } })
    @Synchronized override fun removeAllCookie() { jar.clear() }
    override fun removeAllCookies(callback: ValueCallback<Boolean>?) =
        later(callback, synchronized(this) { jar.isNotEmpty().also { jar.clear() } })
    @Synchronized override fun hasCookies() = jar.isNotEmpty()
    override fun hasCookies(privateBrowsing: Boolean) = hasCookies()
    @Synchronized override fun removeExpiredCookie() { jar.removeAll { it.expires?.isAfter(Instant.now()) == false } }
    /**
     * flush only counts its calls in flushes, while the WebView's CookieManager.flush writes the
     * cookie store to persistent storage.
     */
    override fun flush() { flushes++ }
    /**
     * File-scheme cookies always report false here and the setter below ignores its argument,
     * unlike the WebView, where setAcceptFileSchemeCookies changes what allowFileSchemeCookies
     * returns.
     */
    override fun allowFileSchemeCookiesImpl() = false
    override fun setAcceptFileSchemeCookiesImpl(accept: Boolean) {}
}
