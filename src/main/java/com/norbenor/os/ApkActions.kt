/*
 * Groups three callbacks for starting, allowing, and opening the download page.
 */
package com.norbenor.os

class ApkActions(
    val start: () -> Unit,
    val allow: () -> Unit,
    val openPage: () -> Unit,
)
