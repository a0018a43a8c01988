/*
 * Holds top-level composable lambdas that each render one fixed Chinese string or icon; because
 * each is a top-level val, it is created once and the same instance is passed wherever it is used.
 */
package com.norbenor.os

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * MainActivity 中使用的固定 composable lambda：
 * 按钮文案、标题、提示文字与图标。
 */

val accountPasswordLoginText: @Composable RowScope.() -> Unit = {
    Text("账号密码登录")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
 * RowScope lambdas can be passed directly as button content.
 */
val backToNoteListText: @Composable RowScope.() -> Unit = {
    Text("返回笔记列表")
}

val reopenEditorText: @Composable RowScope.() -> Unit = {
    Text("重新打开编辑器")
}

/**
 * With no RowScope receiver, it fits any plain composable slot, as do the title and message
 * lambdas below.
 */
val newIcon: @Composable () -> Unit = {
    MsIcon(R.drawable.ms_add, "新建")
}

val viewText: @Composable RowScope.() -> Unit = {
    Text("查看")
}

val laterText: @Composable RowScope.() -> Unit = {
    Text("稍后")
}

val textLinkText: @Composable () -> Unit = {
    Text("文字链接")
}

val urlHintText: @Composable () -> Unit = {
    Text("输入或粘贴网址，留空移除链接")
}

val confirmText: @Composable RowScope.() -> Unit = {
    Text("确定")
}

val cancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val attachmentReadyText: @Composable () -> Unit = {
    Text("附件已准备好")
}

val saveToPhoneText: @Composable RowScope.() -> Unit = {
    Text("保存到手机")
}

val shareText: @Composable RowScope.() -> Unit = {
    Text("分享…")
}

/**
 * Shows the same text as cancelText but is a separate value, so changing one label leaves the
 * other cancel buttons unchanged.
 */
val cancelDialogText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val moveToTrashQuestionText: @Composable () -> Unit = {
    Text("移到回收站？")
}

val cancelTrashText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val logoutText: @Composable () -> Unit = {
    Text("退出登录")
}

val confirmExitText: @Composable RowScope.() -> Unit = {
    Text("确认退出")
}

val cancelExitText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val testEditorRecoveryText: @Composable () -> Unit = {
    Text("测试编辑器异常恢复")
}

val confirmSaveAndTestText: @Composable RowScope.() -> Unit = {
    Text("确认保存并测试")
}

val cancelSaveTestText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

val rememberLaterText: @Composable () -> Unit = {
    Text("想到什么就记下来")
}
