/*
 * Returns openDownloadPage bound to this activity, taking a single string argument.
 */
package com.norbenor.os

internal fun MainActivity.openDownloadPageRef(): (String) -> Unit = this::openDownloadPage
