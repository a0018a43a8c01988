/*
 * Returns keyboardAction bound to this activity, so callers invoke it with one string.
 */
package com.norbenor.os

internal fun MainActivity.keyboardActionRef(): (String) -> Unit = this::keyboardAction
