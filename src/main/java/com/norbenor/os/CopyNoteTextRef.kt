/*
 * Returns copyNoteText as a no-argument callback bound to this activity.
 */
package com.norbenor.os

internal fun MainActivity.copyNoteTextRef(): () -> Unit = this::copyNoteText
