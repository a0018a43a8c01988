/*
 * Renders the activity's modal layer, where each dialog, sheet or menu appears while its state
 * field is non-null or true. Every confirm or dismiss handler clears that field, so the dialog
 * leaves on the next recomposition. Confirm handlers then pass the value captured by let, such as
 * a block, choice, attachment or trash target, to an activity method. The page menu combines
 * favorite and day navigation from nativeNav with local flags and routes its callbacks to
 * navigation and editing methods.
 */
package com.norbenor.os

import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

class MainActivity : ComponentActivity() {
    /**
     * Supplies dayNavigation, favorite and toggleFavorite to the page menu.
     */
    private val nativeNav: NativeNavigation
    /**
     * A non-null step is one of the conditions for showing the creation sheet.
     */
    private val create: NativeCreate

    // Shows every dialog and sheet whose state is currently set.
    @Composable
    private fun ShellDialogs() {
        editorBlock?.let { block ->
            EditorControlsKt.EditorActionDialog(
                "块操作",
                block.items,
                { editorBlock = null },
                { action ->
                    editorBlock = null
                    // The block captured by let is still available here even though editorBlock
                    // was cleared on the line above.
                    runBlockAction(block, action)
                }
            )
        }
        formatChoices?.let { choices ->
            EditorControlsKt.EditorActionDialog(
                "文字格式",
                choices,
                { formatChoices = null },
                { choice ->
                    formatChoices = null
                    // The choice is checked against the captured list, so applyFormat only
                    // receives one of the offered values.
                    if (choice in choices) applyFormat(choice)
                }
            )
        }
        // The URL is kept in linkUrl and updated on every keystroke, and the confirm button calls
        // applyLink without clearing linkEditor itself.
        if (linkEditor) {
            AlertDialog(
                onDismissRequest = { linkEditor = false },
                confirmButton = { TextButton(onClick = { applyLink() }) { Text("确定") } },
                dismissButton = { TextButton(onClick = { linkEditor = false }) { Text("取消") } },
                title = { Text("链接") },
                text = { OutlinedTextField(value = linkUrl, onValueChange = { linkUrl = it }) }
            )
        }
        // The captured attachment string is both shown as the dialog text and passed to
        // insertAttachment after the state is cleared.
        attachmentChoice?.let { attachment ->
            AlertDialog(
                onDismissRequest = { attachmentChoice = null },
                confirmButton = {
                    TextButton(onClick = {
                        attachmentChoice = null
                        insertAttachment(attachment)
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { attachmentChoice = null }) { Text("取消") } },
                title = { Text("附件") },
                text = { Text(attachment) }
            )
        }
        // For example, if a step is set while loginVisible is true, no sheet appears until the
        // login view is hidden and ready is true.
        if (create.step != null && ready && !loginVisible) {
            CreateSheet()
        }
        // Callbacks that act on the page clear menuInfo first, but onMenuShift, previousDay,
        // nextDay and openToday are passed as references and leave menuInfo set, so the menu stays
        // open for day navigation.
        menuInfo?.let { menu ->
            NativePageMenuKt.NativePageMenu(
                menu,
                nativeNav.dayNavigation,
                nativeNav.favorite,
                menuConflicts,
                readingMode,
                { menuInfo = null },
                {
                    menuInfo = null
                    nativeNav.toggleFavorite()
                },
                {
                    menuInfo = null
                    toggleReadingMode()
                },
                this::onMenuShift,
                {
                    menuInfo = null
                    openConflicts()
                },
                {
                    menuInfo = null
                    openHistory()
                },
                this::previousDay,
                this::nextDay,
                this::openToday,
                {
                    menuInfo = null
                    // Closing the menu and setting trashTarget in one step lets the confirmation
                    // dialog below replace the menu on the next recomposition.
                    trashTarget = menuTrashTarget(menu)
                }
            )
        }
        // The pair's first value goes to moveToTrash, and its second value is only displayed,
        // through toString.
        trashTarget?.let { target ->
            AlertDialog(
                onDismissRequest = { trashTarget = null },
                confirmButton = {
                    TextButton(onClick = {
                        trashTarget = null
                        moveToTrash(target.first)
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { trashTarget = null }) { Text("取消") } },
                title = { Text("移到回收站") },
                text = { Text(target.second.toString()) }
            )
        }
        // Dismissing and cancelling both just clear the flag, and only confirm runs signOut after
        // clearing it.
        if (signOutConfirm) {
            AlertDialog(
                onDismissRequest = { signOutConfirm = false },
                confirmButton = {
                    TextButton(onClick = {
                        signOutConfirm = false
                        signOut()
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { signOutConfirm = false }) { Text("取消") } },
                title = { Text("退出登录") },
                text = { Text(signOutMessage()) }
            )
        }
        // Follows the sign-out pattern: recoveryMessage is read on each recomposition, and
        // startRecovery runs only from confirm.
        if (recoveryConfirm) {
            AlertDialog(
                onDismissRequest = { recoveryConfirm = false },
                confirmButton = {
                    TextButton(onClick = {
                        recoveryConfirm = false
                        startRecovery()
                    }) { Text("确定") }
                },
                dismissButton = { TextButton(onClick = { recoveryConfirm = false }) { Text("取消") } },
                title = { Text("恢复") },
                text = { Text(recoveryMessage()) }
            )
        }
    }
}
