/*
 * Turns the in-app update situation into a status line and buttons: megabytes formats byte counts,
 * ApkUpdatePanel picks content from the release and ApkState, and Hint and Action give the shared
 * text and button styling. If no installable package exists, only the open-page button shows.
 * Otherwise the state chooses the content, and a download-page button is always added below it.
 * The panel keeps no state of its own, and every click goes to a callback in ApkActions.
 */
package com.norbenor.os

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.util.Locale

/** 4400000 -> "4 MB"；只求辨认，不求精确。 */
fun megabytes(bytes: Long): String =
    String.format(Locale.ROOT, "%.0f MB", bytes / 1_000_000.0)

/**
 * 把“App 内更新”的每种处境翻成一句人话和对应的按钮。
 * [primary] 决定按钮用填充色的满宽按钮还是浅色按钮。
 */
@Composable
fun ApkUpdatePanel(
    release: AndroidRelease?,
    state: ApkState,
    actions: ApkActions,
    primary: Boolean,
    modifier: Modifier = Modifier,
) {
    // A null release and a release without an apk both lead to the open-page-only branch.
    val apk = release?.apk
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        when {
            // 没有可下载的安装包：只有“去下载新版”。
            apk == null -> Action(primary, true, "去下载新版", actions.openPage)
            else -> {
                // Verifying, Saving and Installing show only a hint, so while they last the download-page
                // fallback is the only button.
                when (state) {
                    is ApkState.Downloading -> {
                        // %.0f rounds, so 4_600_000 bytes reads as "5 MB".
                        Text(
                            text = "正在下载 ${megabytes(state.done)} / ${megabytes(state.total)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // The progress lambda is remembered per state, and a total of zero or less
                        // gives 0f instead of dividing by zero; for example, done 2_000_000 of
                        // total 4_000_000 gives 0.5.
                        val progress = remember(state) {
                            { if (state.total > 0) state.done.toFloat() / state.total else 0f }
                        }
                        LinearProgressIndicator(
                            progress = progress,
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                    ApkState.Verifying -> Hint("正在校验安装包…")
                    ApkState.Saving -> Hint("正在保存没存好的内容…")
                    ApkState.Installing -> Hint(
                        "请在系统弹出的窗口里点“更新”。装好后 cando-os 会关掉，请重新打开。",
                    )
                    ApkState.NeedsPermission -> {
                        Hint(
                            "第一次在 App 里更新，需要允许 cando-os 安装应用。" +
                                "打开开关后返回这里，会接着安装。",
                        )
                        Action(primary, true, "去允许", actions.allow)
                    }
                    is ApkState.Failed -> {
                        Text(
                            text = state.message,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        // Retry reuses actions.start, the same callback as the first download in
                        // Idle.
                        Action(primary, true, "再试一次", actions.start)
                    }
                    ApkState.Idle -> {
                        // The size shown here is the one announced by the release, before anything
                        // is downloaded.
                        Hint("下载约 ${megabytes(apk.size)}，校验通过后由系统安装，本机内容会保留。")
                        Action(primary, true, "下载并安装", actions.start)
                    }
                }
                // 不想走 App 内安装的退路：打开发布页自行下载。
                TextButton(onClick = actions.openPage) { Text("去下载页更新") }
            }
        }
    }
}

/**
 * Hints use the muted onSurfaceVariant colour, while failure messages use the error colour.
 */
@Composable
private fun Hint(text: String) {
    Text(
        text = text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * With primary set, the button is a full-width 48dp filled Button; otherwise it is a tonal button
 * at its natural width. Every call shown passes enabled as true.
 */
@Composable
private fun Action(primary: Boolean, enabled: Boolean, label: String, onClick: () -> Unit) {
    if (primary) {
        Button(
            onClick = onClick,
            enabled = enabled,
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
        ) { Text(label) }
    } else {
        FilledTonalButton(onClick = onClick, enabled = enabled) {
            Text(label)
        }
    }
}
