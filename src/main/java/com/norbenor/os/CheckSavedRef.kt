/*
 * Returns checkSaved as a parameterless callback holding a reference to this activity.
 */
package com.norbenor.os

internal fun MainActivity.checkSavedRef(): () -> Unit = this::checkSaved
