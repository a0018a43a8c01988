/*
 * Holds one editor button's action, label, optional icon and optional text.
 */
package com.norbenor.os

internal data class EditorButton(
    val action: String,
    val label: String,
    val icon: Int?,
    val text: String? = null
)
