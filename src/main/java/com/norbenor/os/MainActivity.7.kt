/*
 * Composable pieces of the main screen's top bar and its native pane, plus small companion helpers
 * for click handling. Each piece reads the activity's state (status, error, front-end version
 * flags, login session, create and navigation objects) and sends clicks back to activity methods.
 * Pane handlers and the companion helpers run the caller's callback first and then act, such as
 * navigating, opening the page menu or closing the drawer.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DrawerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val create = NativeCreate()
    private val nativeNav = NativeNavigation()

    /**
     * Null when no login session is open. The cancel button stays enabled in that case.
     */
    private var login: LoginSession? = null

    @Composable
    private fun statusText(activity: MainActivity) {
        Text(
            text = activity.status,
            maxLines = 2,
            style = MaterialTheme.typography.bodyMedium
        )
    }

    @Composable
    private fun cancelLoginButton(activity: MainActivity) {
        // Keyed on the activity, so the same lambda is reused across recompositions.
        val onClick = remember(activity) {
            {
                // The session is closed before the status text is replaced.
                activity.closeLogin()
                activity.status = "\u5df2\u53d6\u6d88\u767b\u5f55"
            }
        }
        // Disabled only while the session reports transferring == true. A null session compares as
        // not true and leaves the button enabled.
        ShellIconButton(
            drawable = R.drawable.ms_close,
            description = "\u53d6\u6d88\u767b\u5f55",
            enabled = activity.login?.transferring != true,
            onClick = onClick
        )
    }

    @Composable
    private fun titleAndStatus(activity: MainActivity) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "cando-os",
                style = MaterialTheme.typography.titleMedium
            )
            // When the front end is current, a non-null error takes the place of the status. When
            // it is outdated, "stopped" shows the restart hint and any other catch-up state, null
            // included, shows the upgrading text.
            val status = if (!activity.feOutdated) {
                activity.error ?: activity.status
            } else {
                when (activity.feCatchUpState) {
                    "stopped" -> "重开一下 App，就能用上新版本"
                    else -> "正在升级到新版本…"
                }
            }
            Text(
                text = status,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 2,
                style = MaterialTheme.typography.labelSmall
            )
        }
    }

    /**
     * 顶栏的登录入口：只在业务页存在且前端不是过期版本时显示，登出进行中时不可点。
     */
    @Composable
    private fun RowScope.loginAction(activity: MainActivity) {
        if (activity.business != null && !activity.feOutdated) {
            val onClick = remember(activity) {
                {
                    activity.beginLogin()
                }
            }
            TextButton(
                enabled = !activity.signingOut,
                onClick = onClick,
                content = { Text("登录") }
            )
        }
    }

    @Composable
    private fun paneContent(
        holder: SaveableStateHolder,
        activity: MainActivity,
        function: () -> Unit
    ) {
        // Saved state is keyed by pane name, so each pane restores its own state when the user
        // switches back to it.
        holder.SaveableStateProvider(activity.nativeNav.pane.name) {
            val nativeNav = activity.nativeNav
            // Creation is offered only while no create request is running, so a second request
            // cannot start on top of the first.
            val canCreate = !activity.create.busy
            // On success the callback runs before the created item opens by id and title. A
            // failure message goes to the diagnostic display instead.
            val onCreateSearch = remember(activity, function) {
                { search: SearchCreate ->
                    activity.create.createFromSearch(
                        search,
                        { ref: CreateRef ->
                            function()
                            activity.nativeNav.openCreated(ref.id, ref.title)
                        },
                        { message: String -> activity.setDiagnostic(message) }
                    )
                }
            }
            // The callback runs before the picked row is opened, matching the create path.
            val onPick = remember(function, activity) {
                { row: NativeRow ->
                    function()
                    activity.nativeNav.open(row)
                }
            }
            NativeCollectionScreen(
                nav = nativeNav,
                canCreate = canCreate,
                onCreateFromSearch = onCreateSearch,
                onPick = onPick
            )
        }
    }

    companion object {
        private fun clearReadingMode(activity: MainActivity) {
            activity.setReadingMode(false)
        }

        private fun openDayFromPicker(function: () -> Unit, activity: MainActivity, date: LocalDate) {
            function()
            activity.nativeNav.openDay(date)
        }

        private fun openPageMenuFrom(function: () -> Unit, activity: MainActivity) {
            function()
            activity.openPageMenu()
        }

        /**
         * Delegates to setShellFlag with the value fixed to true.
         */
        private fun setShellFlagOn(state: MutableState<Boolean>) {
            setShellFlag(state, true)
        }

        private fun launchDrawerClose(
            function: () -> Unit,
            scope: CoroutineScope,
            state: DrawerState
        ) {
            function()
            // DrawerState.close suspends, so it is launched in the given scope after the callback
            // has already run.
            scope.launch { state.close() }
        }
    }
}
