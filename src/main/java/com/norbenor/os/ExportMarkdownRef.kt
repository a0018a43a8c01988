/*
 * Exposes exportMarkdown as a parameterless function tied to this activity instance.
 */
package com.norbenor.os

internal fun MainActivity.exportMarkdownRef(): () -> Unit = this::exportMarkdown
