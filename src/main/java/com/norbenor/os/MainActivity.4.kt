/*
 * Builds the activity's native shell as one Compose tree: a modal drawer around a scaffold whose
 * animated content switches between splash, list, editor, search, trash and page panes, plus
 * filter sheets and a settings screen drawn above them. NativeNavigation is the shared state at
 * the centre: its pane, back stack, opening flag and notice decide what renders, what the back key
 * does and which snackbar appears. Activity fields such as ready, loginVisible, webOverlay,
 * pendingLink and pendingToday are read during composition. Launched effects consume the pending
 * values once the shell is ready. Panes get the same nav object and report changes through
 * callbacks.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    /**
     * Must be assigned before ShellContent shows the trash pane or settings, since both read it
     * and a lateinit read before assignment throws.
     */
    private lateinit var attachmentDownloads: AttachmentDownloads
    /**
     * Read only into cleanupBusy below, so while it is true the settings screen shows profile
     * cleanup as busy.
     */
    private var cleanupFailed = false
    /**
     * The api lambda reads session.client on each call, not once at construction. canOpenPane
     * refuses every pane until ready; PAGE also needs webReady and EDITOR needs hasEditorBundle,
     * while other panes need only ready. For example, ready true and webReady false refuses PAGE
     * but allows LIST.
     */
    private val nativeNav = NativeNavigation(
        api = { session.client },
        onInvalidAccess = { handleInvalidAccess() },
        canOpenPane = { pane ->
            ready && if (pane == NativePane.PAGE) webReady else !(pane == NativePane.EDITOR && !hasEditorBundle)
        },
        attachmentOriginAllowed = session::attachmentOriginAllowed,
    )
    /**
     * Editor opens are routed to openEditorPage, and onBind passes its argument to nativeNav.bind,
     * so created items reach the same navigation state the shell renders.
     */
    private val create = NativeCreate(
        api = { session.client },
        onOpenEditor = { id, location -> openEditorPage(id, location) },
        onBind = { nativeNav.bind(it) },
    )

    // Root of the native shell: drawer, panes, filter sheets and settings.
    @Composable
    private fun ShellContent() {
        // The bottom IME inset is measured in pixels; any value above zero counts as the keyboard
        // showing. It disables the main back handler and lowers the snackbar from 148 dp to 56 dp.
        val imeOpen = WindowInsets.ime.getBottom(LocalDensity.current) > 0
        val focusManager = LocalFocusManager.current
        // One holder is shared by the editor and search panes, so their saveable state outlives
        // AnimatedContent removing them.
        val holder = rememberSaveableStateHolder()
        val drawerState = rememberDrawerState(DrawerValue.Closed)
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        var filterSheetOpen by remember { mutableStateOf(false) }
        // A visible login counts as not ready even when ready is true; every pane, sheet and
        // effect below is gated on this value.
        val shellReady = ready && !loginVisible

        // Keyed on focusManager so the lambda keeps one identity across recompositions, which
        // keeps the remembers that depend on it stable.
        val clearFocus = remember(focusManager) {
            { focusManager.clearFocus(force = true) }
        }
        // Always clears focus. It also ends the web overlay and requests a back animation, but
        // only when an overlay is up. Every navigation path below calls it before changing pane.
        val leaveEditor = remember(clearFocus) {
            {
                clearFocus()
                if (webOverlay) {
                    webOverlay = false
                    animateBack = true
                }
            }
        }

        // Not active while the keyboard is open. When it handles a press it checks in order: the
        // login screen returns to account choice, then a back stack entry is popped after leaving
        // the editor, then an overlay on the PAGE pane is only dismissed.
        BackHandler(
            enabled = !imeOpen && (loginVisible || ready && (nativeNav.canBack || webOverlay && nativeNav.pane == NativePane.PAGE)),
        ) {
            when {
                loginVisible -> openExistingAccount()
                nativeNav.canBack -> {
                    leaveEditor()
                    nativeNav.back()
                }
                webOverlay -> leaveEditor()
            }
        }
        // Composed after the handler above, so while the drawer is open this handler receives back
        // first and only closes the drawer.
        BackHandler(enabled = drawerState.isOpen) { scope.launch { drawerState.close() } }

        // Keyed on currentId as well as opening, so each new open restarts the 20 second
        // countdown. Opening A at 0 s and B at 5 s fires the timeout at 25 s if B is still
        // opening. When opening turns false the restarted effect does nothing.
        LaunchedEffect(nativeNav.opening, nativeNav.currentId) {
            if (nativeNav.opening) {
                delay(20_000)
                nativeNav.openingTimedOut()
            }
        }

        // Keeps the link until the shell is ready and clears it before navigating, so a later
        // re-key cannot open it twice. The first element is used as both id and title, and the
        // second as the file URL.
        LaunchedEffect(shellReady, pendingLink) {
            val link = pendingLink ?: return@LaunchedEffect
            if (!shellReady) return@LaunchedEffect
            pendingLink = null
            drawerState.snapTo(DrawerValue.Closed)
            leaveEditor()
            nativeNav.open(NativeRow(id = link.first, title = link.first, kind = "笔记", file_url = link.second))
        }
        // Same consume-once pattern as pendingLink, opening the day given by ShellTimeZone.today()
        // instead of a row.
        LaunchedEffect(shellReady, pendingToday) {
            if (!pendingToday || !shellReady) return@LaunchedEffect
            pendingToday = false
            drawerState.snapTo(DrawerValue.Closed)
            leaveEditor()
            nativeNav.openDay(ShellTimeZone.today())
        }

        // Follows targetValue, so the change is reported when the drawer animation starts. Open is
        // reported as shown only while the shell is ready.
        LaunchedEffect(drawerState.targetValue) {
            nativeNav.sidebarShown(drawerState.targetValue == DrawerValue.Open && shellReady)
        }
        // Keeps the drawer from staying open over the splash or login state.
        LaunchedEffect(shellReady) {
            if (!shellReady) {
                drawerState.snapTo(DrawerValue.Closed)
            }
        }
        // Copies the notice into diagnostic and clears it on the nav, so each notice reaches the
        // snackbar once.
        LaunchedEffect(nativeNav.notice) {
            nativeNav.notice?.let {
                diagnostic = it
                nativeNav.clearNotice()
            }
        }
        // showSnackbar suspends until the message is dismissed or times out, then the value is
        // reset to empty. A new diagnostic during display cancels this run and shows the new text.
        // Text starting with the checked character gets the short duration and all other text the
        // long one.
        LaunchedEffect(diagnostic) {
            if (diagnostic.isEmpty()) return@LaunchedEffect
            snackbarHostState.showSnackbar(diagnostic, withDismissAction = true, duration = if (diagnostic.startsWith("已")) SnackbarDuration.Short else SnackbarDuration.Long)
            diagnostic = ""
        }
        // The quick jump sheet only exists once the shell is ready. A jump clears focus before
        // moving to the index.
        if (shellReady) {
            val onJump = remember(clearFocus) {
                {
                    index: Int ->
                    clearFocus()
                    nativeNav.jumpTo(index)
                }
            }
            nativeNav.QuickJumpSheet(onJump)
        }
        // False on the PAGE pane, which turns off the filter sheets and every anyModalOpen flag
        // passed to the panes.
        val overlayAllowed = shellReady && nativeNav.pane != NativePane.PAGE
        // An open drawer can always be swiped shut. Otherwise gestures need overlayAllowed and
        // closed settings, so the PAGE pane with a closed drawer gets none.
        val gesturesEnabled = shellReady && (drawerState.isOpen || overlayAllowed && !nativeNav.settingsOpen)

        ModalNavigationDrawer(
            drawerState = drawerState,
            gesturesEnabled = gesturesEnabled,
            drawerContent = {
                ModalDrawerSheet(
                    drawerContainerColor = MaterialTheme.colorScheme.surface,
                    drawerContentColor = MaterialTheme.colorScheme.onSurface,
                ) {
                    // onSelect clears focus and closes the drawer; the sidebar itself carries out
                    // the selection.
                    if (shellReady) {
                        nativeNav.NativeSidebar(
                            slot = AppModules.layoutModules.sidebarSlot(),
                            onSelect = {
                                clearFocus()
                                scope.launch { drawerState.close() }
                            },
                            onOpenSettings = { nativeNav.openSettings(it) },
                        )
                    }
                }
            },
        ) {
            // Inner padding is ignored. The transition slides by a fifth of the width: forward
            // enters from the right and exits left, and any other value reverses this. With a
            // width of 1000 px, a forward change enters at +200 and exits at -200.
            Scaffold(
                containerColor = MaterialTheme.colorScheme.background,
                snackbarHost = {
                    SnackbarHost(
                        snackbarHostState,
                        modifier = Modifier.padding(bottom = if (imeOpen) 56.dp else 148.dp),
                    )
                },
            ) { _ ->
                AnimatedContent(
                    targetState = shellReady to nativeNav.pane,
                    transitionSpec = {
                        val forward = nativeNav.forward
                        val distance = { full: Int -> if (forward == true) full / 5 else -full / 5 }
                        (slideInHorizontally(
                            animationSpec = tween(260, easing = FastOutSlowInEasing),
                            initialOffsetX = distance,
                        ) + fadeIn(tween(180))) togetherWith (slideOutHorizontally(
                            animationSpec = tween(260, easing = FastOutSlowInEasing),
                            targetOffsetX = { full -> -distance(full) },
                        ) + fadeOut(tween(120)))
                    },
                    label = "main-pane",
                    modifier = Modifier.fillMaxSize(),
                ) { (isReady, pane) ->
                    if (!isReady) {
                        // The target state pairs readiness with the pane, so becoming ready
                        // animates from the splash just as a pane change does.
                        SplashBranding()
                    } else when (pane) {
                        // anyModalOpen is true here only when the drawer is open and overlays are
                        // allowed.
                        NativePane.LIST -> ListPane(
                            nav = nativeNav,
                            bottomModules = AppModules.bottomModules.allBottom,
                            drawerState = drawerState,
                            anyModalOpen = overlayAllowed && drawerState.isOpen,
                            hasWebOverlay = webOverlay,
                            topModules = AppModules.topModules,
                            filterDim = stringResource(R.string.filter_dim),
                            filterBoth = stringResource(R.string.filter_both_dim),
                            onClearFocus = clearFocus,
                        )

                        // onOpenDrawer reports the sidebar as shown before the open animation
                        // starts, unlike the drawer's own targetValue effect, which reports once
                        // the animation begins.
                        NativePane.EDITOR -> EditorPane(
                            nav = nativeNav,
                            imeOpen = imeOpen,
                            anyModalOpen = overlayAllowed && filterSheetOpen,
                            onBack = { leaveEditor(); nativeNav.back() },
                            onOpenDrawer = { leaveEditor(); nativeNav.sidebarShown(true); scope.launch { drawerState.open() } },
                            filterDim = stringResource(R.string.filter_dim),
                            filterBoth = stringResource(R.string.filter_both_dim),
                            bottomModules = AppModules.bottomModules.allBottom,
                            topModules = AppModules.topModules,
                            modules = AppModules.editorModules,
                            holder = holder,
                            onClearFocus = clearFocus,
                        )

                        // Search counts both an open drawer and an open filter sheet as modal.
                        NativePane.SEARCH -> SearchPane(
                            nav = nativeNav,
                            holder = holder,
                            drawerState = drawerState,
                            anyModalOpen = overlayAllowed && (drawerState.isOpen || filterSheetOpen),
                            modules = AppModules.searchModules,
                            topModules = AppModules.topModules,
                            filterDim = stringResource(R.string.filter_dim),
                        )

                        // The loadable wrapper passes its api to the content and shows the
                        // fallback app bar otherwise. Opening a row replaces the current entry
                        // instead of pushing a new one.
                        NativePane.TRASH -> if (shellReady) {
                            EditorFileLoadable(
                                network = nativeNav.network,
                                onRetry = { nativeNav.retry() },
                                fallback = { AndroidNotesTrash.asTrashAppBar(drawerState, overlayAllowed && drawerState.isOpen) },
                            ) {
                                NoteTrashScreen(
                                    api = it,
                                    onOpen = { row -> leaveEditor(); nativeNav.replace(row) },
                                    onEmptied = {},
                                    onInvalidAccess = { nativeNav.reportInvalidAccess() },
                                    hostStatusBar = true,
                                    attachmentOriginAllowed = session::attachmentOriginAllowed,
                                    attachmentDownloads = attachmentDownloads,
                                    menuActions = session.accountActions,
                                    anyModalOpen = overlayAllowed && drawerState.isOpen,
                                )
                            }
                        }

                        // The page host hands back a pair: the first value becomes webOverlay and
                        // the second animateBack.
                        NativePane.PAGE -> PageHost(anyModalOpen = overlayAllowed && drawerState.isOpen, onLeavePage = { pair -> webOverlay = pair.first; animateBack = pair.second })
                    }
                }
            }
        }

        // The search pane gets the search filter sheet and every other pane the notes sheet; both
        // close through a remembered setter.
        if (filterSheetOpen && overlayAllowed) {
            if (nativeNav.pane == NativePane.SEARCH) {
                SearchFilterSheet(nativeNav, remember { { filterSheetOpen = false } })
            } else {
                NotesFilterSheet(nativeNav, remember { { filterSheetOpen = false } })
            }
        }

        // The state is rebuilt from activity fields on every recomposition. The identity text uses
        // the updater's display version when there is one, and the Kernel label otherwise. A
        // pending gateway extension shows its pending name or its first seven characters. Sync,
        // gateway checks and the about screen run in lifecycleScope, so they are not cancelled
        // when settings leave the composition.
        if (shellReady && nativeNav.settingsOpen) {
            NativeSettings(
                state = SettingsState(
                    account = nativeNav.account,
                    appearance = appearanceMode,
                    appearanceBusy = themeBusy,
                    syncStatus = syncState,
                    identityText = FEUpdates.updater?.displayVersion
                        ?: Kernel.label(ClientBuild.current(null), editorBuild.commit, true),
                    updateCheckBusy = checkingUpdate || checkingKernel,
                    updateDetailText = UpdateCheckText.lines(updateMessage, kernelMessage),
                    lastChecked = UpdateCheckText.lastChecked(lastUpdateAt),
                    availableUpdate = availableRelease,
                    offlineCacheVisible = !signingOut && !actionBusy && !attachmentDownloads.busy,
                    cleanupBusy = profileProbeRunning || cleanupFailed,
                    recoveryAvailable = !profileProbeRunning && !recovering && !recoveryTesting,
                    gatewayExtensionText = fePending?.let { FEUpdates.updater?.pendingName ?: it.take(7) },
                    gatewaySwitching = feSwitching,
                    gatewayText = feMessage,
                    apk = apkState,
                ),
                actions = SettingsActions(
                    onBack = remember { { nativeNav.closeSettings() } },
                    onChangeAppearance = ::changeAppearance,
                    onChooseAccount = remember { { nativeNav.closeSettings(); openExistingAccount() } },
                    onCheckUpdate = ::checkUpdate,
                    onSignOut = ::signOutNative,
                    onSyncNow = remember { { lifecycleScope.launch { runManualSync() } } },
                    onCleanupProfile = ::preSigninCleanup,
                    onRecoverProfile = ::recoverBlockedAccount,
                    onCheckGateway = remember { { lifecycleScope.launch { checkServerGateway() } } },
                    onApkAction = remember { { apkActions(availableRelease).performPrimary() } },
                    onShowAbout = remember { { lifecycleScope.launch { showApkAbout() } } },
                    apkActions = apkActions(availableRelease),
                ),
            )
        }
    }

}
