/*
 * Builds the activity's Compose shell from the activity's own properties and sends user actions
 * back to it as method calls. The outer column stacks, from top to bottom, an optional top bar, an
 * optional date strip, a weighted content box, an optional editor bar, an optional update notice
 * and optional bottom controls. Inside the box, later children draw over earlier ones: the web
 * view, then overlays, page status, the error message and the login view, with the snackbar and
 * add button on top. Many callbacks call onMenu before their own action.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.SaveableStateHolder
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.webkit.WebViewFeature
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The composable is a member, so calls inside it without a receiver go to this activity, while
 * other calls go through the activity parameter.
 */
class MainActivity : ComponentActivity() {
    /**
     * Only its view is read, and only while loginVisible holds; a null session or view means no
     * login view is drawn.
     */
    private var login: LoginSession? = null

    /**
     * The one navigation state object for this activity. The shell reads its pane, tab,
     * journalHome, opening, failure and ids to pick what to show, and the mind map close handler
     * writes to it.
     */
    private val nativeNav = NativeNavigation()

    // Lays out the shell: top bar, web content, overlays, snackbar, editor bar and bottom navigation.
    @Composable
    private fun ShellContent(
        nativeMode: Boolean,
        activity: MainActivity,
        onMenu: () -> Unit,
        scope: CoroutineScope,
        drawerState: DrawerState,
        onBack: () -> Unit,
        isOverlayOpen: Boolean,
        showMenuState: MutableState<Boolean>,
        showOverlay: Boolean,
        saveableStateHolder: SaveableStateHolder,
        snackbarHostState: SnackbarHostState,
    ) {
        // safeDrawingPadding keeps content out of system bars and cutouts, and imePadding shrinks
        // the column when the keyboard opens, so the weighted box below gives up height first.
        Column(modifier = Modifier.fillMaxSize().safeDrawingPadding().imePadding()) {
            // Exactly one top bar is chosen, in this order: the native bar, then the login back
            // bar, then the title bar. If the app is not in native mode, login is hidden and
            // accessGate is "no_purchase" or "login", no top bar is drawn.
            if (nativeMode) {
                // readingMode is compared with true, so a null value counts as not reading. Each
                // callback is wrapped in remember with the values it captures as keys, so the same
                // lambda instance is reused until one of them changes.
                ShellTopBar(
                    nav = activity.nativeNav,
                    syncState = activity.syncState,
                    canSync = !activity.actionBusy,
                    reading = activity.readingMode == true,
                    home = remember(activity) { { activity.returnNative() } },
                    menu = remember(onMenu, scope, drawerState) {
                        {
                            onMenu()
                            // DrawerState.open suspends, so it runs in the given scope after
                            // onMenu has returned.
                            scope.launch { drawerState.open() }
                            // Makes the lambda return Unit instead of the Job from launch.
                            Unit
                        }
                    },
                    back = onBack,
                    add = remember(onMenu, activity) { { onMenu(); activity.captureNative(snap = false, republish = true) } },
                    toggleMenu = remember { { showMenuState.value = !showMenuState.value } },
                )
            } else if (activity.loginVisible) {
                // Shown only while the login view is visible. An empty title and zero insets leave
                // just the Back button, which cancels the login.
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        TextButton(onClick = { activity.cancelLogin() }) {
                            Text("Back", color = MaterialTheme.colorScheme.primary, fontSize = 16.sp)
                        }
                    },
                    expandedHeight = 56.dp,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                )
            } else if (activity.accessGate !in listOf("no_purchase", "login")) {
                // Its insets are zeroed because the outer column already applies safe drawing
                // padding.
                TopAppBar(
                    title = {
                        Text(
                            activity.normalTitle(),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 14.sp,
                            fontFamily = FontFamily.Monospace,
                            maxLines = 1,
                        )
                    },
                    actions = {
                        val insertTitle = stringResource(id = R.string.quick_entry)
                        val openTitle = stringResource(id = R.string.open_embedded_web_app)
                        val moreTitle = stringResource(id = R.string.open_the_glassoh_menu)

                        if (activity.source is TextImportSource &&
                            (activity.source is TextImportSource.EnveloperRecord) == false
                        ) {
                            // This branch runs when the source is a TextImportSource of any kind
                            // except EnveloperRecord. An EnveloperRecord source falls through to
                            // the create or edit branches.
                            IconButton(onClick = { activity.insertImportIntoQuickEntry() }) {
                                Icon(Icons.Filled.Add, insertTitle, tint = MaterialTheme.colorScheme.onBackground)
                            }
                        } else if (activity.accessGate == "create") {
                            // With the "create" gate, the add icon only calls onMenu.
                            IconButton(onClick = onMenu) {
                                Icon(Icons.Filled.Add, insertTitle, tint = MaterialTheme.colorScheme.onBackground)
                            }
                        } else {
                            // If a business web view exists, it opens a new entry itself;
                            // otherwise the page at editAdd is loaded. The button is disabled
                            // while an action is busy.
                            IconButton(
                                onClick = { if (activity.business != null) activity.business?.openNew() else activity.loadPage(activity.editAdd) },
                                enabled = !activity.actionBusy,
                            ) {
                                Icon(Icons.Filled.Edit, openTitle, tint = MaterialTheme.colorScheme.onBackground)
                            }
                        }

                        IconButton(onClick = { onMenu() }) {
                            // The menu icon is always present in this bar, after whichever add or
                            // edit icon was chosen.
                            Icon(Icons.Filled.Menu, moreTitle, tint = MaterialTheme.colorScheme.onBackground)
                        }
                    },
                    expandedHeight = 56.dp,
                    windowInsets = WindowInsets(0, 0, 0, 0),
                    colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
                )
            }

            // The date strip appears only on the native journal home. Picking a date calls onMenu
            // and then retargets the native view to that date.
            if (nativeMode && activity.nativeNav.journalHome) {
                TimeNav(
                    nav = activity.nativeNav,
                    select = remember(onMenu, activity) { { date: LocalDate -> onMenu(); activity.retargetNative(date, true) } },
                )
            }

            // weight(1f) gives this box all the height the bars above and below leave, so showing
            // the editor bar, update notice or bottom navigation shrinks it.
            Box(modifier = Modifier.weight(1f), contentAlignment = androidx.compose.ui.Alignment.TopStart) {
                activity.business?.let { b_web ->
                    key(b_web) {
                        // The factory hands back an existing view and does not build one. The
                        // surrounding key makes a new business instance start a fresh AndroidView,
                        // because a factory runs only once for each node.
                        AndroidView(
                            factory = remember(b_web) { { b_web } },
                            modifier = Modifier.fillMaxSize(),
                        )
                    }
                }

                // The overlay surface covers the web view with the background colour, so the web
                // view is hidden but stays in place while the overlay is shown.
                if (showOverlay) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        val ov = activity.overlay
                        // Saved state is kept per overlay under its string form. Two overlays with
                        // equal toString results therefore share state, and switching back to an
                        // overlay restores what it had saved.
                        saveableStateHolder.SaveableStateProvider(key = ov.toString()) {
                            // Login and any other overlay kind draw nothing here. For Login, the
                            // login view added further down draws over this blank surface.
                            when (ov) {
                                is WebOverlay.Login -> {}
                                is WebOverlay.Reader -> key(ov.payload) {
                                    // The key on the payload makes a new payload rebuild the
                                    // reader instead of reusing the earlier one's remembered
                                    // state.
                                    ReaderScreen(payload = ov.payload, onBack = activity::closeReader)
                                }
                                is WebOverlay.MindMap -> MindMapScreen(
                                    from = ov.from,
                                    onBack = {
                                        nativeNav.mindMapPayload = null
                                        activity.externalMindMap = null
                                        removeOverlay()
                                        captureNative(snap = true, republish = false)
                                        activity.business?.deliverMindMapClose()
                                    },
                                    onSave = { nextId, payload ->
                                        activity.business?.saveMindMapOverlay(ov.from, nextId, payload)
                                    },
                                )
                                is WebOverlay.EnveloperEnvelope -> EnveloperEnvelopePage(
                                    request = ov.request,
                                    onBack = activity::closeEnvelope,
                                    onSent = { activity.removeOverlay(); activity.runWebView(EnveloperLegacy.envelopes()); activity.pullSync() },
                                    onOpenOutbox = { activity.pullSync() },
                                )
                                else -> {}
                            }
                        }
                    }
                }

                // The loading or failure surface covers the web content only on the native PAGE
                // pane while a page is opening or has failed. Retry opens the current page again
                // and discards its result.
                if (nativeMode && activity.nativeNav.pane == NativePane.PAGE &&
                    (activity.nativeNav.opening || activity.nativeNav.failure != null)
                ) {
                    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        PageState(
                            nav = activity.nativeNav,
                            retry = { activity.openCurrentNative(); Unit },
                        )
                    }
                }

                // The error view appears only when there is no business web view, no recovery is
                // running and an error message is set.
                if (activity.business == null && !activity.recovering && activity.error != null) {
                    Column(
                        modifier = Modifier.fillMaxSize().padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = activity.error ?: "",
                            textAlign = TextAlign.Center,
                        )
                        // Try again is enabled only when WebCapabilities.missing, checked against
                        // the WebView features this device supports, returns an empty list.
                        TextButton(
                            onClick = remember(activity) { { activity.reload() } },
                            enabled = WebCapabilities.missing { WebViewFeature.isFeatureSupported(it) }.isEmpty(),
                        ) {
                            Text(stringResource(id = R.string.try_again))
                        }
                    }
                }

                if (activity.loginVisible) {
                    // Drawn after the overlays and the error view, so the login page covers them
                    // while it is visible.
                    activity.login?.view?.let { login_session ->
                        key(login_session) {
                            AndroidView(
                                factory = remember(login_session) { { login_session } },
                                modifier = Modifier.fillMaxSize(),
                            )
                        }
                    }
                }

                // The add button shows only in native mode with no overlay open, on the journal
                // home or on one of the five listed list panes. For example, on the TAGS pane with
                // no overlay it shows, but on PAGE it does not.
                val showBottomBar = nativeMode && !isOverlayOpen && (
                    activity.nativeNav.journalHome ||
                        activity.nativeNav.pane in listOf(
                            NativePane.NOTES, NativePane.FAVORITES, NativePane.RECENT, NativePane.TAGS, NativePane.TAG_NOTES,
                        )
                )
                // The snackbar sits above the add button. End alignment puts the button at the
                // right edge, while the snackbar fills the width.
                Column(
                    modifier = Modifier.align(androidx.compose.ui.Alignment.BottomCenter)
                        .fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = androidx.compose.ui.Alignment.End,
                ) {
                    SnackbarHost(hostState = snackbarHostState, modifier = Modifier.fillMaxWidth())
                    if (showBottomBar) {
                        // This does the same as the native top bar's add action: call onMenu, then
                        // capture without a snapshot and republish.
                        FloatingActionButton(
                            onClick = remember(onMenu, activity) {
                                { onMenu(); activity.captureNative(snap = false, republish = true) }
                            },
                            modifier = Modifier.padding(16.dp),
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                        ) {
                            Icon(
                                imageVector = Icons.Filled.Add,
                                contentDescription = stringResource(id = R.string.quick_entry),
                            )
                        }
                    }
                }
            }

            // This sits outside the weighted box, so it takes height from the content. It needs a
            // native PAGE pane in edit mode, plus either an open overlay or an open format panel.
            if (nativeMode && activity.nativeNav.pane == NativePane.PAGE && activity.editing &&
                (isOverlayOpen || activity.editorFormat.open)
            ) {
                EditorKeyboardBar(
                    format = activity.editorFormat,
                    action = activity::runEditorAction,
                    toggle = activity::toggleEditorFormat,
                )
            }

            // takeUnless yields null while login is visible, so the update notice is hidden during
            // login even when a release is pending.
            activity.updateReminder?.takeUnless { activity.loginVisible }?.let { release ->
                Surface(color = MaterialTheme.colorScheme.surfaceContainer) {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        Text(
                            stringResource(id = R.string.update_available_message, release.latest),
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 13.sp,
                            fontFamily = FontFamily.Monospace,
                            modifier = Modifier.weight(1f),
                        )
                        // Calls onMenu, opens the release URL, then clears the reminder without
                        // marking the version as ignored.
                        TextButton(
                            onClick = remember(onMenu, activity, release) {
                                {
                                    onMenu()
                                    activity.openUrl(release.url)
                                    activity.clearUpdateReminder()
                                }
                            },
                        ) { Text(stringResource(id = R.string.update_now)) }
                        // Passes ignore = true, which sets it apart from the Update now path,
                        // which clears without ignoring.
                        TextButton(onClick = remember(activity) { { activity.clearUpdateReminder(ignore = true) } }) {
                            Text(stringResource(id = R.string.skip_version))
                        }
                    }
                }
            }

            // Bottom controls show only in native mode with no overlay open. A page that is not
            // the journal home gets back and forward buttons; every other pane gets the tab bar.
            if (nativeMode && !isOverlayOpen) {
                if (activity.nativeNav.pane == NativePane.PAGE && !activity.nativeNav.journalHome) {
                    // Back also needs a current id and no page opening; forward only needs no busy
                    // action. When previousId or nextId is null, the tap only calls onMenu.
                    PageBottomBar(
                        canGoBack = activity.nativeNav.currentId != null && !activity.actionBusy && !activity.nativeNav.opening,
                        canGoForward = !activity.actionBusy,
                        back = remember(onMenu, activity) { {
                            onMenu()
                            activity.nativeNav.previousId?.let(activity.nativeNav::openStored)
                            Unit
                        } },
                        forward = remember(onMenu, activity) { {
                            onMenu()
                            activity.nativeNav.nextId?.let(activity.nativeNav::openStored)
                            Unit
                        } },
                    )
                } else {
                    // The tab bar reports an index, and NativeTab.entries maps it in declaration
                    // order, so 0 selects the first entry, before the activity returns to the
                    // native view on that tab.
                    NativeBottomNavigation(
                        tab = activity.nativeNav.tab,
                        select = remember(onMenu, activity) { { tab: Int -> onMenu(); activity.returnNative(NativeTab.entries[tab]); Unit } },
                    )
                }
            }

        }
    }
}
