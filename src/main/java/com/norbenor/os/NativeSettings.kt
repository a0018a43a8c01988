/*
 * The settings screen drawn over the shell: account, appearance, sync status, the editor kernel
 * and app updates, the checks and tests, and sign out. It only shows SettingsState and sends every
 * tap to SettingsActions.
 */
package com.norbenor.os

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The screen holds no state: each value comes from state and each tap calls a lambda in actions,
 * so it changes only when it is called again with a new SettingsState.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NativeSettings(state: SettingsState, actions: SettingsActions) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        // systemBarsPadding keeps the back row and the content clear of the status and navigation
        // bars.
        Column(Modifier.fillMaxSize().systemBarsPadding()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                ShellIconButton(R.drawable.ms_arrow_back, "返回", onClick = actions.close)
                Text("设置", Modifier.padding(horizontal = 12.dp, vertical = 12.dp), style = MaterialTheme.typography.titleLarge)
            }
            // Only this body scrolls, and weight gives it the height below the fixed back row.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
                // The account card is shown only when state.account is set.
                state.account?.let { AccountCard(it, Modifier.padding(16.dp)) }

                SectionTitle("外观")
                // The first value of each pair is matched against state.appearance and passed to
                // actions.appearance. The whole row is disabled while themeBusy.
                ChoiceRow(
                    listOf("system" to "跟随系统", "light" to "浅色", "dark" to "深色"),
                    state.appearance, !state.themeBusy, actions.appearance
                )

                SectionTitle("同步")
                // A null sync falls back to the cloud icon, the normal tone and a placeholder
                // title.
                val sync = state.sync?.presentation()
                Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
                    MsIcon(
                        sync?.icon ?: R.drawable.ms_cloud_sync,
                        null,
                        tint = syncTint(sync?.tone ?: SyncTone.NORMAL)
                    )
                    Column(Modifier.padding(start = 16.dp)) {
                        Text(sync?.title ?: "正在确认同步状态")
                        // detail is shown only when it is not empty and lastSynced only when it is
                        // not null, each as a muted hint line.
                        listOfNotNull(sync?.detail?.takeIf { it.isNotEmpty() }, sync?.lastSynced).forEach { Hint(it) }
                        sync?.rejected?.let {
                            Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }

                SettingsDivider()
                SectionTitle("版本")
                Column(
                    Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(state.editor)
                    // The switch controls appear only while a version is pending. While
                    // feSwitching the button is disabled and relabelled.
                    state.fePending?.let {
                        Hint("新版内核 $it 已下载好，下次打开 App 时换上")
                        FilledTonalButton(onClick = actions.feUseNow, enabled = !state.feSwitching) {
                            Text(if (state.feSwitching) "正在换上…" else "现在换上")
                        }
                    }
                    // An empty feMessage hides the hint entirely.
                    if (state.feMessage.isNotEmpty()) Hint(state.feMessage)
                }
                // An empty lastCheck becomes null, so no trailing text is shown. The row is
                // disabled while a check runs.
                SheetRow(
                    R.drawable.ms_system_update,
                    if (state.checking) "正在检查更新…" else "检查更新",
                    trailing = state.lastCheck.ifEmpty { null },
                    enabled = !state.checking,
                    onClick = actions.checkUpdate
                )
                Column(Modifier.padding(horizontal = 16.dp)) {
                    state.checkLines.forEach { Hint(it) }
                    // The release block appears only when a release is set. The name button opens
                    // release.page, and the notes are shown only when not blank.
                    state.release?.let { release ->
                        TextButton(onClick = { actions.openDownload(release.page) }) {
                            Text("新版本 ${release.name}")
                        }
                        if (release.notes.isNotBlank()) Hint(release.notes)
                        ApkUpdatePanel(release, state.apk, actions.apk, false, Modifier.padding(vertical = 8.dp))
                    }
                }

                SettingsDivider()
                SectionTitle("诊断")
                SheetRow(R.drawable.ms_content_copy, "复制诊断信息", onClick = actions.copyDiagnostics)
                SheetRow(R.drawable.ms_cloud_done, "确认已写入手机", onClick = actions.checkSaved)
                SheetRow(R.drawable.ms_deployed_code, "诊断独立存储", onClick = actions.probeStorage)
                // The login probe is disabled while probing, and the recovery test is enabled only
                // when canRecover is set.
                SheetRow(R.drawable.ms_login, "检查临时容器隔离", enabled = !state.probing, onClick = actions.probeLogin)
                SheetRow(R.drawable.ms_build, "测试编辑器异常恢复", enabled = state.canRecover, onClick = actions.testRecovery)

                SettingsDivider()
                // Sign out is styled as destructive and enabled only when canSignOut is set.
                SheetRow(
                    R.drawable.ms_logout,
                    "退出登录",
                    enabled = state.canSignOut,
                    destructive = true,
                    onClick = actions.signOut
                )
            }
        }
    }
}


@Composable
private fun SettingsDivider() {
    // The same divider style separates every settings section.
    HorizontalDivider(
        Modifier.padding(vertical = 8.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

@Composable
private fun Hint(text: String) {
    // Hint is the muted small text used for secondary lines throughout the screen.
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}
