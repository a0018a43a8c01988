/*
 * Hosts the native navigation layer and a Compose shell around it. A NativeNavigation instance
 * drives the screen through callbacks that all act on b2 when they are called, and the composables
 * read its opening and failure state. The small helpers run a caller's onDone callback before they
 * trigger an action on the activity. The two asynchronous actions, the profile probe and the
 * frontend switch, set a busy flag before they start and clear it in their completion callback.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.webkit.WebViewFeature

class MainActivity : ComponentActivity() {

  /**
   * Each callback reads b2 when it runs and uses safe calls, so nothing happens while b2 is null.
   * show applies native mode before loading, while hide loads first and then restores. showBlob
   * loads about:blank and then writes doc with document.open, write and close. doc is passed
   * through escapeForJsString so it fits inside the double-quoted script literal, and the script's
   * try/catch swallows any errors it raises.
   */
  private val nativeNav = NativeNavigation(
      isAlive = { isLiveWebView(b2) },
      load = { url -> b2?.loadUrl(url) },
      show = { url -> b2?.applyForNative(); b2?.loadUrl(url) },
      hide = { url -> b2?.loadUrl(url); b2?.restoreFromNative() },
      showBlob = { doc ->
        val v = b2
        v?.applyForNative(); v?.loadUrl("about:blank")
        v?.evaluateJavascript(
          """try{var d=document.open();d.write("${doc.escapeForJsString()}");d.close();}catch(e){}""",
          null,
        )
      },
      recreate = { recreateB2() },
  )

    /**
     * Holds the probe that is running. It is set in startProfileProbe and cleared by that probe's
     * completion callback.
     */
    private var profileProbe: ProfileDiagnostics? = null

    @Composable
    private fun ShellBody(activity: MainActivity) {
        Column(
            modifier = Modifier.fillMaxSize().padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // While opening is true, only a spinner shows. Otherwise the failure text shows, or
            // "打开失败" when it is null, with a button that selects tab 1.
            if (activity.nativeNav.opening) {
                CircularProgressIndicator()
            } else {
                Text(activity.nativeNav.failure ?: "打开失败")
                TextButton(onClick = { activity.nativeNav.selectTab(1) }) {
                    buttonLabel1()
                }
            }
        }
    }

    @Composable
    private fun UpdateBanner(release: AndroidRelease, onDone: () -> Unit, activity: MainActivity) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("新版本 ${release.name}", modifier = Modifier.weight(1f), maxLines = 2)
            // Runs onDone first, then opens settings, and only then dismisses the reminder for
            // this release.
            TextButton(onClick = { onDone(); activity.nativeNav.openSettings(); activity.dismissUpdateReminder(release) }) {
                buttonLabel2()
            }
            TextButton(onClick = { activity.dismissUpdateReminder(release) }) { buttonLabel3() }
        }
    }

    /**
     * Each of these helpers invokes onDone before the navigation call, so the caller's callback
     * always runs before the action.
     */
    private fun runThenOpenCreate(onDone: () -> Unit, activity: MainActivity) { onDone(); activity.openCreate() }
    private fun runThenOpenCreateOther(onDone: () -> Unit, activity: MainActivity) { onDone(); activity.openCreate() }
    private fun runThenShowJump(onDone: () -> Unit, activity: MainActivity) { onDone(); activity.nativeNav.showJump() }
    private fun runThenSelectTab(onDone: () -> Unit, activity: MainActivity, index: Int) { onDone(); activity.nativeNav.selectTab(index) }
    private fun hideSheet(sheetOpen: androidx.compose.runtime.MutableState<Boolean>) = setSheetVisible(sheetOpen, false)
    private fun hideSheetAgain(sheetOpen: androidx.compose.runtime.MutableState<Boolean>) = setSheetVisible(sheetOpen, false)
    private fun goBack(activity: MainActivity) = activity.nativeNav.back()
    private fun checkForUpdateManual(activity: MainActivity) = activity.checkForUpdate(manual = true)
    private fun showSignOutConfirm(activity: MainActivity) = activity.setSignOutConfirm(true)
    /**
     * The running flag and the progress message are set before start(). The callback swaps in the
     * result message, clears the flag and drops the reference.
     */
    private fun startProfileProbe(activity: MainActivity) {
        activity.setProfileProbeRunning(true);
        activity.setDiagnostic("正在检查临时容器隔离…")
        val probe = ProfileDiagnostics(activity) { message -> activity.setDiagnostic(message); activity.setProfileProbeRunning(false); activity.profileProbe = null }; activity.profileProbe = probe; probe.start()
    }
    private fun showRecoveryConfirm(activity: MainActivity) = activity.setRecoveryConfirm(true)
    /**
     * Clears any earlier message before switching. On success it navigates back. On failure it
     * shows a message saying that unsaved changes block the switch for now.
     */
    private fun switchFe(activity: MainActivity) {
        activity.setFeSwitching(true);
        activity.setFeMessage("")
        activity.switchToNewFe { ok -> activity.setFeSwitching(false); if (ok) activity.nativeNav.back() else activity.setFeMessage("还有改动没保存好，这次先不换，稍后再试。下次打开 App 时也会自动换上。") }
    }
    private fun recoverBusinessAction(activity: MainActivity) = activity.recoverBusiness()
    private fun isWebViewFeatureSupported(feature: String): Boolean = WebViewFeature.isFeatureSupported(feature)

}
