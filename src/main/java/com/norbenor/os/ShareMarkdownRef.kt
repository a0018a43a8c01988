/*
 * Returns shareMarkdown as a no-argument function bound to this activity.
 */
package com.norbenor.os

internal fun MainActivity.shareMarkdownRef(): () -> Unit = this::shareMarkdown
