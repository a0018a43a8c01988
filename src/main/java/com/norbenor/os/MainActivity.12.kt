/*
 * Runs the app's main activity. It renders the create sheet by the current create step and keeps
 * the inbox capture text, saving it to the draft store after a pause in typing. VIEW intents
 * become either a pending note link or a pending Today flag, never both. onSaveInstanceState
 * writes those flags, the attachment download state, the export flag and the draft into the
 * bundle, and it saves the draft before reading captureText.
 */
package com.norbenor.os

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

class MainActivity : ComponentActivity() {
  private lateinit var attachmentDownloads: AttachmentDownloads

  private val nativeNav = NativeNavigation()

  private val create = NativeCreate()

  private var exportPending = false

  private val main = Handler(Looper.getMainLooper())

  /**
   * A single Runnable instance is kept so removeCallbacks can match the copy posted earlier; a new
   * lambda on each edit would never be removed.
   */
  private val persistDraft = Runnable { saveCaptureDraft() }

  @Composable
  private fun createSheetContent(
      activity: MainActivity, sheetScope: ColumnScope) {
    // Each of the three known steps has its own form, and every other step falls through to the
    // menu, whose callback closes the sheet and switches to tab 0.
    when (activity.create.step) {
      CreateStep.INBOX -> activity.CaptureForm()
      CreateStep.NOTE -> NoteCreateForm(activity.create, activity::createNote)
      CreateStep.TASK -> TaskCreateForm(activity.create, activity::createTask)
      else ->
          CreateMenu(activity.create) {
            activity.create.close()
            activity.nativeNav.selectTab(0)
          }
    }
  }

  @Composable
  private fun CaptureForm() {
    val focus = remember { FocusRequester() }
    // Keyed on Unit, so focus is requested once when the form enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
    Column(
        modifier =
            Modifier.fillMaxWidth()
                .imePadding()
                .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
          CreateHeader(
              "Inbox",
              "\u8ffd\u52a0\u5230\u4eca\u5929\u7684\u65e5\u8bb0",
              if (actionBusy) "\u6b63\u5728\u4fdd\u5b58" else "\u4fdd\u5b58\u5230\u4eca\u5929",
              captureText.isNotBlank(),
              actionBusy,
              { create.back() },
              { capture() })
          TextField(
              value = captureText,
              onValueChange = {
                if (it.length <= 20_000) {
                  captureText = it
                  // Persist it, debounced, so a process kill mid-edit
                  // loses nothing typed.
                  main.removeCallbacks(persistDraft)
                  // Removing before posting restarts the 350 ms wait on every keystroke, so typing
                  // every 100 ms saves only once, 350 ms after the last key.
                  main.postDelayed(persistDraft, 350)
                }
              },
              modifier =
                  Modifier.fillMaxWidth()
                      .heightIn(min = 160.dp, max = 320.dp)
                      .focusRequester(focus),
              enabled = !actionBusy,
              placeholder = { Text("\u5199\u70b9\u4ec0\u4e48\u2026") },
              colors =
                  TextFieldDefaults.colors(
                      focusedIndicatorColor = Color.Transparent,
                      unfocusedIndicatorColor = Color.Transparent,
                      disabledIndicatorColor = Color.Transparent,
                      focusedContainerColor = Color.Transparent,
                      unfocusedContainerColor = Color.Transparent,
                      disabledContainerColor = Color.Transparent),
          )
          // Shown below the field only while captureError is non-null.
          captureError?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.error)
          }
        }
  }

  /** The note deep-link a VIEW intent carries, if any. */
  private fun linkFrom(intent: Intent?): Pair<String, String>? =
      intent?.takeIf { it.action == Intent.ACTION_VIEW }?.let { WebPolicy.noteLink(it.dataString) }

  /** Whether this intent is a VIEW of the Today link. */
  private fun todayFrom(intent: Intent?): Boolean =
      intent?.action == Intent.ACTION_VIEW && WebPolicy.isTodayLink(intent.dataString)

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // setIntent makes later getIntent calls return this intent instead of the one that started the
    // activity.
    setIntent(intent)
    linkFrom(intent)?.let {
      pendingLink = it
      pendingToday = false
    }
    // This check runs after the note-link check, so if both matched, Today wins and the link is
    // cleared.
    if (todayFrom(intent)) {
      pendingToday = true
      pendingLink = null
    }
  }

  override fun onSaveInstanceState(outState: Bundle) {
    // The link pair is stored as one app-link string, or null when nothing is pending.
    outState.putString("pending-link", pendingLink?.let { WebPolicy.appLink(it.first, it.second) })
    outState.putBoolean("pending-today", pendingToday)
    outState.putString("attachment-choice", attachmentChoice)
    outState.putString("attachment-name", attachmentDownloads.name)
    outState.putString("attachment-token", attachmentDownloads.token)
    outState.putBoolean("attachment-pending", attachmentDownloads.pending)
    outState.putBoolean("export-pending", exportPending)
    // Persist the draft before carrying it across the recreate.
    saveCaptureDraft()
    outState.putString("capture-draft", captureText)
    // Only records whether the inbox form was showing; any other create step is not stored in the
    // bundle.
    outState.putBoolean("capture-visible", create.step == CreateStep.INBOX)
    super.onSaveInstanceState(outState)
  }
}
