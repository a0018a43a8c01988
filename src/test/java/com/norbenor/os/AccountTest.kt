/*
 * Drives MainActivity end to end through AppRun. Each test starts the app, taps visible text or
 * content descriptions, and waits with until for text to show. It then checks the session cookie
 * in the business web profile and the business-identity preferences. close wraps the scenario
 * close in runCatching, since a test can fail before run is set.
 */
package com.norbenor.os

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.view.WindowCompat
import com.norbenor.os.stubs.EditorPage
import com.norbenor.os.stubs.SignInService
import com.norbenor.os.stubs.WebProfiles
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Sign-in, sign-out and settings, driven through the shell. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var run: AppRun

    @After fun close() { runCatching { run.scenario.close() } }

    private fun AppRun.identity() = app.getSharedPreferences("business-identity", Context.MODE_PRIVATE)

    /**
     * The session cookie for WebPolicy.ORIGIN in the business profile; null means there is no
     * session.
     */
    private fun AppRun.session() = WebProfiles.profile(WebPolicy.BUSINESS_PROFILE).cookies.value(WebPolicy.ORIGIN, SignInService.COOKIE)

    private fun AppRun.tap(text: String, wait: String) {
        // performScrollTo is tried inside runCatching, since not every node lies in a scrolling
        // container; the tap then waits until wait shows on screen.
        compose.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        until { wait in text() }
    }

    private fun AppRun.openSettings() {
        // Opens the drawer with the menu button and idles so the drawer is open before 设置 is
        // tapped.
        compose.onNodeWithContentDescription("菜单").performClick()
        idle()
        tap("设置", "诊断")
    }

    /** The login panel (426, cancel, sign-in) and the binding guard before a page load. */
    @Test fun signIn() {
        run = AppRun(compose).start(signedIn = false)
        run.until { "登录" in run.text().lines() }
        // An unreachable minimum build stops sign-in at the outdated message while the login
        // profile already holds cookies. Cancelling must clear them and leave no session.
        SignInService.minClientBuild = Int.MAX_VALUE
        run.tap("登录", ClientBuild.OUTDATED_MESSAGE)
        val login = WebProfiles.names().single { it.startsWith(WebPolicy.LOGIN_PREFIX) }
        assertTrue(WebProfiles.profile(login).cookies.hasCookies())
        compose.onNodeWithContentDescription("取消登录").performClick()
        run.until { "已取消登录" in run.text() }
        assertFalse(WebProfiles.profile(login).cookies.hasCookies())
        assertNull(run.session())
        // With the minimum cleared, sign-in completes, stores the user id and leaves no login
        // profile with cookies.
        SignInService.minClientBuild = null
        compose.onNodeWithText("登录").performClick()
        run.until { run.page.ready }
        assertEquals(SignInService.user, SignInService.account(run.session()))
        assertEquals(SignInService.user, run.identity().getString("user-id", null))
        assertTrue(WebProfiles.names().filter { it.startsWith(WebPolicy.LOGIN_PREFIX) }.none { WebProfiles.profile(it).cookies.hasCookies() })
        // A provisional value then blocks the binding on recreate: the error shows and no business
        // page is created.
        run.identity().edit().putString("provisional", "?").commit()
        run.scenario.recreate()
        run.until { "无法保存账号绑定信息" in run.text() }
        assertNull(EditorPage.business())
    }

    /** Sign-out from settings clears the session and the stored identity and reloads. */
    @Test fun signOut() {
        run = AppRun(compose)
        run.identity().edit().putString("user-id", SignInService.user).commit()
        run.start()
        val before = run.page
        run.openSettings()
        run.tap("退出登录", "确认退出后会清理手机上的笔记副本")
        // The last 退出登录 node is the confirming one, shown after the first tap.
        compose.onAllNodesWithText("退出登录").onLast().performClick()
        // A different page object proves a reload; the new page must boot but not be ready, since
        // no one is signed in.
        run.until { "已退出登录" in run.text() && run.page !== before && run.page.booted }
        assertNull(run.session())
        assertNull(run.identity().getString("user-id", null))
        assertFalse(run.page.ready)
        compose.onNodeWithText("登录").assertExists()
    }

    /** Appearance, sync line, diagnostics, saved check, storage and login probes, recovery test. */
    @Test fun settings() {
        run = AppRun(compose).start()
        run.openSettings()
        // A sync message posted into the page must reach the settings sync line.
        EditorPage.post(run.web, JSONObject("""{"type":"sync","summary":{"kind":"pending","pending":2,"rejected":0}}"""))
        run.until { "2 处等待上传" in run.text() }
        compose.onNodeWithText("深色").performClick()
        // Dark mode is checked through the status bar no longer using a light appearance.
        run.until { !WindowCompat.getInsetsController(run.activity.window, run.activity.window.decorView).isAppearanceLightStatusBars }
        compose.onNodeWithText("深色").assertIsSelected()
        run.tap("复制诊断信息", "诊断信息已复制")
        assertTrue("editor_ready=true" in run.app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        run.tap("确认已写入手机", "已确认写入手机；正文待上传 0 项")
        run.tap("诊断独立存储", "存储诊断通过：首次标记已写入")
        run.tap("检查临时容器隔离", "登录专项：cookie、localStorage、IndexedDB 隔离、过期删除与无业务桥接，均通过")
        val before = run.web
        run.tap("测试编辑器异常恢复", "确认恢复")
        compose.onNodeWithText("确认恢复").performClick()
        // Recovery counts only when a new WebView has replaced the old one and its page is ready.
        run.until { "编辑器已重新打开" in run.text() && run.web !== before && run.page.ready }
    }
}
