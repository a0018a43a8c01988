/*
 * Asks the given requester to move focus to its attached composable.
 */
package com.norbenor.os

import androidx.compose.ui.focus.FocusRequester

suspend fun MainActivity.requestCaptureFocus(focus: FocusRequester) {
    focus.requestFocus()
}
