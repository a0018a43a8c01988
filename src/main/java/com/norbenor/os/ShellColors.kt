/*
 * Holds the sidebar's normal and active colors for the shell UI.
 */
package com.norbenor.os

import androidx.compose.ui.graphics.Color

data class ShellColors(
    val sidebar: Color,
    val sidebarActive: Color,
)
