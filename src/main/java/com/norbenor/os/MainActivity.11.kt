/*
 * Hosts the shell's confirmation dialogs and the template picker for new content, all driven by
 * state held on the activity. Each dialog is shown only while its flag or target is set, and its
 * cancel button clears that state. While the matching busy flag is true, both buttons are disabled
 * and outside dismissal is ignored, so an action already running stays on screen. Picking a
 * template goes through create, and a finished item is handed to nativeNav by its id and title.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Event
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
  private val nativeNav: NativeNavigation
  private val create: NativeCreate

  @Composable
  private fun ShellDialogs() {
    // trashTarget pairs the note id passed to trashNote with the title quoted in the prompt; the
    // dialog exists only while it is non-null.
    trashTarget?.let { target ->
      AlertDialog(
        onDismissRequest = { if (!actionBusy) trashTarget = null },
        confirmButton = {
          TextButton(onClick = { trashNote(target.first) }, enabled = !actionBusy) {
            Text(if (actionBusy) "正在处理…" else "移到回收站")
          }
        },
        dismissButton = {
          TextButton(onClick = { trashTarget = null }, enabled = !actionBusy) {
            Text("取消")
          }
        },
        text = { Text("将“${target.second}”移到回收站。需要恢复时，请在电脑端操作。") }
      )
    }

    // The prompt warns that unuploaded content blocks sign-out and that the phone's note copies
    // are cleared; once signingOut is true, a progress message replaces it and both buttons lock.
    if (signOutConfirm) {
      AlertDialog(
        onDismissRequest = { if (!signingOut) signOutConfirm = false },
        confirmButton = {
          TextButton(onClick = { signOut() }, enabled = !signingOut) {
            Text("退出登录")
          }
        },
        dismissButton = {
          TextButton(onClick = { signOutConfirm = false }, enabled = !signingOut) {
            Text("取消")
          }
        },
        text = {
          Text(
            if (signingOut) "正在保存并确认上传状态…"
            else "未上传的内容会阻止退出。确认退出后会清理手机上的笔记副本。"
          )
        }
      )
    }

    // This dialog is gated by recoveryTesting in the same way; its text says recovery stops the
    // editor process and keeps local data.
    if (recoveryConfirm) {
      AlertDialog(
        onDismissRequest = { if (!recoveryTesting) recoveryConfirm = false },
        confirmButton = {
          TextButton(onClick = { testRecovery() }, enabled = !recoveryTesting) {
            Text("确认恢复")
          }
        },
        dismissButton = {
          TextButton(onClick = { recoveryConfirm = false }, enabled = !recoveryTesting) {
            Text("取消")
          }
        },
        text = {
          Text(
            if (recoveryTesting) "正在确认内容已写入手机…"
            else "确认保存成功后会停止编辑器进程并恢复页面，不清除本机数据。"
          )
        }
      )
    }
  }

  private fun openCreate() {
    // Whitespace-only captureText counts as absent, because isNotBlank returns false for it.
    create.open(captureText.isNotBlank())
  }

  fun openCreated(made: CreateRef) {
    nativeNav.openCreated(made.id, made.title)
  }

  @OptIn(ExperimentalMaterial3Api::class)
  @Composable
  private fun CreateSheet() {
    // ctx holds the activity so its members stay reachable inside the sheet and column lambdas.
    val ctx = this
    ModalBottomSheet(
      onDismissRequest = { if (!ctx.actionBusy) ctx.create.close() },
      sheetState = rememberModalBottomSheetState(true)
    ) {
      Column(
        modifier = Modifier.fillMaxWidth().padding(18.dp)
          .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(18.dp)
      ) {
        Text(
          text = "创建内容",
          style = MaterialTheme.typography.titleLarge,
          fontWeight = FontWeight.SemiBold
        )
        Text(
          text = "选择模板，直接进入编辑器。",
          style = MaterialTheme.typography.bodyMedium
        )
        // The list is rebuilt on every recomposition; the blank entry reuses the course icon.
        listOf(
          CreateChoice("daily", "日记", "记录当天状态", Icons.Default.Event),
          CreateChoice("weekly", "周计划", "安排一周目标", Icons.AutoMirrored.Filled.ListAlt),
          CreateChoice("course", "课程笔记", "整理课程和章节", Icons.Default.Description),
          CreateChoice("blank", "空白页", "创建空白文档", Icons.Default.Description)
        ).forEach { ctx.CreateOption(it) }
      }
    }
  }
}

/**
 * Describes one template row: kind identifies the template, title and subtitle label it, and icon
 * decorates it.
 */
data class CreateChoice(
  val kind: String,
  val title: String,
  val subtitle: String,
  val icon: ImageVector
)
