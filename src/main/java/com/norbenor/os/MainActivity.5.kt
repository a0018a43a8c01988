/*
 * Connects the shell's back button, tab bar and sidebar drawer to one NativeNavigation instance
 * owned by the activity. Back presses go to loginBack first, and it only calls the given fallback
 * when the login panel is hidden. Most navigation paths hide the keyboard before changing pane.
 * The drawer sheet wraps every sidebar callback so that the keyboard hides, then navigation runs,
 * then the drawer closes in a coroutine.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Null counts as not transferring in loginBack, so the panel can still be cancelled without a
     * session.
     */
    private var login: LoginSession? = null
    /**
     * The back handlers, tab bar and sidebar all share this one instance, so they read and change
     * the same pane and settings state.
     */
    private val nativeNav = NativeNavigation()

    // Closes the editor controls, drops focus and tells the web side to hide the keyboard.
    private fun hideEditorKeyboard(focusManager: FocusManager) {
        closeEditorControls()
        focusManager.clearFocus()
        keyboardAction("hide")
    }

    // Back: settings first, then the web overlay over a page, otherwise hide the keyboard and go back.
    private fun shellBack(hideKeyboard: () -> Unit) {
        // Settings is checked first, so back from settings never dismisses the overlay or hides
        // the keyboard.
        if (nativeNav.settingsOpen) {
            nativeNav.back()
        } else if (webOverlay && nativeNav.pane == NativePane.PAGE) {
            dismissWebOverlay()
        } else {
            hideKeyboard()
            nativeNav.back()
        }
    }

    // Back while the login panel is shown cancels it, unless a transfer is running.
    private fun loginBack(fallback: () -> Unit) {
        if (loginVisible) {
            // Copying to a local lets the null check smart-cast the mutable property.
            val login = login
            // While a transfer runs, back is consumed with no effect: the panel stays open and the
            // fallback is not called.
            if (login == null || !login.transferring) {
                closeLogin()
                status = "已取消登录"
            }
        } else {
            fallback()
        }
    }

    private fun openDrawerAsync(scope: CoroutineScope, drawerState: DrawerState) {
        // open() is a suspend function, so it is launched in the caller's scope instead of being
        // called directly.
        scope.launch { drawerState.open() }
    }

    private fun selectTabFromBar(hideKeyboard: () -> Unit, index: Int) {
        hideKeyboard()
        nativeNav.selectTab(index)
    }

    @Composable
    private fun ShellDrawerSheet(
        drawerState: DrawerState,
        hideKeyboard: () -> Unit,
        scope: CoroutineScope,
        showSidebar: Boolean
    ) {
        ModalDrawerSheet(
            drawerState = drawerState,
            modifier = Modifier.width(320.dp),
            drawerContainerColor = LocalShellColors.current.sidebar,
            drawerContentColor = MaterialTheme.colorScheme.onSurface
        ) {
            // Every sidebar action hides the keyboard, runs, then closes the drawer.
            val closeThen: (() -> Unit) -> Unit = remember(hideKeyboard, scope, drawerState) {
                { action ->
                    hideKeyboard()
                    action()
                    // The close is launched after the action, so navigation has already changed
                    // while the drawer animates shut.
                    scope.launch { drawerState.close() }
                }
            }
            // When showSidebar is false, the sheet still shows as an empty 320 dp panel.
            if (showSidebar) {
                // Remembering with these keys keeps the callbacks the same objects across
                // recompositions, and they are rebuilt only when closeThen changes.
                val onTab = remember(closeThen, this@MainActivity) {
                    { index: Int -> closeThen { nativeNav.selectTab(index) } }
                }
                val onType = remember(closeThen, this@MainActivity) {
                    { item: NativeType -> closeThen { nativeNav.showType(item) } }
                }
                val onRow = remember(closeThen, this@MainActivity) {
                    { row: NativeRow -> closeThen { nativeNav.openFromSidebar(row) } }
                }
                val onDay = remember(closeThen, this@MainActivity) {
                    { date: LocalDate -> closeThen { nativeNav.openDay(date) } }
                }
                val onSettings = remember(closeThen, this@MainActivity) {
                    { closeThen { nativeNav.openSettings() } }
                }
                // The sidebar receives its own private preferences file, named "sidebar".
                NativeSidebar(
                    nativeNav,
                    getSharedPreferences("sidebar", MODE_PRIVATE),
                    onTab,
                    onType,
                    onRow,
                    onDay,
                    onSettings
                )
            }
        }
    }

    @Composable
    private fun ShellSurface(content: @Composable () -> Unit) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = content
        )
    }
}
