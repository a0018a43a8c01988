/*
 * Checks that two new WebView profiles keep a test cookie apart, then hands the same pair to
 * ProfileStorageDiagnostics for web storage and reports one message through done. Each
 * asynchronous stage runs inside step, so a thrown exception or a failed check ends the run with a
 * failure message. Once finish clears active, every later callback does nothing. finish also
 * closes the storage checker and asks both profiles to drop their cookies and web storage.
 */
package com.norbenor.os

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.webkit.Profile
import androidx.webkit.ProfileStore
import java.util.UUID

class ProfileDiagnostics(private val context: Context, private val done: (String) -> Unit) {
    private val handler = Handler(Looper.getMainLooper())
    private val profiles = mutableListOf<Profile>()
    private var active = true
    private var storage: ProfileStorageDiagnostics? = null
    private val timeout = Runnable {
        val stage = storage?.stage ?: "cookie 检查"
        finish("登录专项：超时，未通过（$stage）")
    }
    private val url = "https://profile-probe.example/"
    private val cookie = "cando_probe=synthetic; Path=/; Secure; HttpOnly; SameSite=Lax"

    fun start() {
        handler.postDelayed(timeout, 30_000)
        step {
            val store = ProfileStore.getInstance()
            // A random suffix gives each run fresh profile names.
            val base = "${TemporaryProfiles.PROBE_PREFIX}${UUID.randomUUID()}"
            val first = store.getOrCreateProfile("$base-a").also(profiles::add)
            val second = store.getOrCreateProfile("$base-b").also(profiles::add)
            first.cookieManager.setCookie(url, cookie) { written ->
                step {
                    // The cookie was written only to first, so it must be visible there and absent
                    // from second.
                    check(written && present(first) && !present(second))
                    second.cookieManager.setCookie(url, cookie) { reverseWritten ->
                        step {
                            // Writing to second must leave first's copy in place.
                            check(reverseWritten && present(first) && present(second))
                            first.cookieManager.setCookie(
                                url,
                                "$cookie; Expires=Thu, 01 Jan 1970 00:00:00 GMT",
                            ) { expired ->
                                step {
                                    // An expiry in the past deletes the cookie from first only;
                                    // second must keep its copy.
                                    check(expired && !present(first) && present(second))
                                    val checker = ProfileStorageDiagnostics(context) { ok ->
                                        finish(if (ok) "登录专项：cookie、localStorage、IndexedDB 隔离、过期删除与无业务桥接，均通过"
                                        else "登录专项：cookie 已通过，网页存储隔离未通过")
                                    }
                                    storage = checker
                                    checker.start(first.name, second.name)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * getCookie returns pairs joined by semicolons, or null, which counts as absent.
     */
    private fun present(profile: Profile): Boolean =
        profile.cookieManager.getCookie(url)?.split(';')
            ?.any { it.trim() == "cando_probe=synthetic" } == true

    private fun step(action: () -> Unit) {
        if (!active) return
        try { action() } catch (_: Exception) { finish("登录专项：检查失败，未通过") }
    }

    private fun finish(message: String, notify: Boolean = true) {
        // Makes finish run only once.
        if (!active) return
        active = false
        handler.removeCallbacks(timeout)
        storage?.close(); storage = null
        profiles.forEach { profile ->
            runCatching {
                // flush runs only after the removal completes.
                profile.cookieManager.removeAllCookies { profile.cookieManager.flush() }
            }
            runCatching { profile.webStorage.deleteAllData() }
        }
        if (notify) done("$message；已请求清理临时 cookie，容器目录下次冷启动回收")
    }

    /**
     * Tears down without calling done.
     */
    fun close() = finish("", notify = false)
}
