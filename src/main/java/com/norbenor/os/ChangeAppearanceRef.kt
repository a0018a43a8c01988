/*
 * Wraps changeAppearance as a bound function that callers pass one string to.
 */
package com.norbenor.os

internal fun MainActivity.changeAppearanceRef(): (String) -> Unit = this::changeAppearance
