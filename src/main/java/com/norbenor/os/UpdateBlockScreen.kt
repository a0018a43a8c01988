/*
 * Draws a full-screen gate shown when the running shell version is no longer supported, and offers
 * no way past it except updating. The caller supplies the current version, the verdict (the target
 * display version and optional notes), the release info and APK state, and the actions the bottom
 * panel runs. Back presses go to the caller through leave, so the caller decides what leaving the
 * gate means. The explanation and notes sit centered in the free space above the update panel,
 * which stays at the bottom.
 */
package com.norbenor.os

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * 升级闸门：当前外壳版本已停止支持时显示。
 *
 * 没有「稍后」，只给出 APK 更新入口；返回键交给 [leave] 处理。
 */
@Composable
internal fun UpdateBlockScreen(
    current: String,
    verdict: ShellVerdict,
    release: AndroidRelease?,
    apk: ApkState,
    actions: ApkActions,
    leave: () -> Unit,
) {
    // Registering this handler stops the system back press from skipping the gate; leave is the
    // only thing back does here.
    BackHandler(onBack = leave)

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            Modifier
                .fillMaxSize()
                // 让开状态栏和底部手势区
                .systemBarsPadding()
                .padding(28.dp)
                // Loosens the surface's full-width minimum, so the cap holds and the column stays centred.
                .wrapContentWidth()
                .widthIn(max = 520.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This spacer and the one after the notes both have weight 1f, so they split the
            // leftover height equally. That keeps the text block centered above the panel and
            // pushes the panel to the bottom edge.
            Spacer(Modifier.weight(1f))

            Text("需要更新 cando-os", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))
            // Builds one centered paragraph from the current version and verdict.display, and
            // tells the user that content not yet uploaded stays on the device.
            Text(
                "当前版本 $current 已停止支持，" +
                    "请更新到 ${verdict.display} 后继续使用。" +
                    "没上传的内容保存在这台设备上，更新后会继续上传。",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
            )
            // With empty notes, the spacer and boxed notes are skipped entirely, so no empty box
            // appears.
            if (verdict.notes.isNotEmpty()) {
                Spacer(Modifier.height(16.dp))
                Surface(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(10.dp),
                    color = MaterialTheme.colorScheme.surfaceContainer,
                ) {
                    // 更新说明可选中复制；限高滚动，不让长文把底部的 APK 更新面板挤出屏幕。
                    SelectionContainer {
                        // heightIn comes before verticalScroll, so the scroll viewport is capped
                        // at 160dp and long notes scroll inside it. Padding comes after, so it
                        // scrolls together with the text.
                        Text(
                            verdict.notes,
                            modifier = Modifier
                                .heightIn(max = 160.dp)
                                .verticalScroll(rememberScrollState())
                                .padding(12.dp),
                        )
                    }
                }
            }

            Spacer(Modifier.weight(1f))

            // APK 更新面板：检查、下载、安装新版外壳。
            ApkUpdatePanel(release, apk, actions, true)
        }
    }
}
