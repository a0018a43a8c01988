/*
 * The quick jump sheet over a page: the recently viewed notes that showJump loaded, or its busy
 * and failure states. Dismissing it closes the jump in NativeNavigation.
 */
package com.norbenor.os

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composes nothing while jumpVisible is false, and the sheet leaves the screen only once
 * jumpVisible reads false again after closeJump runs on dismiss. Every state below is read from
 * nav's jump fields.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NativeNavigation.QuickJumpSheet(onJump: (NativeRow) -> Unit) {
    if (!jumpVisible) return
    ModalBottomSheet(
        onDismissRequest = ::closeJump,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
        ) {
            Text(
                "跳到最近的笔记",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                style = MaterialTheme.typography.titleSmall
            )
            val dark = shellIsDark()
            // Copied to a local so the failure branch can smart-cast it to a non-null String,
            // which a property read does not allow.
            val failure = jumpFailure
            // Order decides what wins: a busy load hides any failure, and a failure hides the
            // empty message. Only a finished load with no failure and some rows lists them.
            when {
                jumpBusy -> CircularProgressIndicator(Modifier.fillMaxWidth().wrapContentWidth().padding(16.dp))
                failure != null -> Text(
                    failure,
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.error
                )
                // An empty list gets its own message. Otherwise each row's blank detail becomes
                // null, so SheetRow draws no second line for it.
                jumpRows.isEmpty() -> Text(
                    "没有别的最近笔记",
                    Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                else -> jumpRows.forEach { row ->
                    SheetRow(
                        NoteKinds.icon(row.look, row.kind),
                        row.title,
                        trailing = row.detail.ifBlank { null },
                        tint = NoteKinds.color(row.look, row.kind, dark)
                    ) { onJump(row) }
                }
            }
        }
    }
}
