/*
 * Exposes chooseFormat as a string-taking function tied to this activity instance.
 */
package com.norbenor.os

internal fun MainActivity.chooseFormatRef(): (String) -> Unit = this::chooseFormat
