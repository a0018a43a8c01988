/*
 * Turns cell levels and the theme into Compose colors from the palette ramps.
 */
package com.norbenor.os

import androidx.compose.ui.graphics.Color

/** Compose colors for the activity cells. */
object WenguColors {
    /**
     * Clamps level to 0..3, so 5 uses the last ramp entry.
     */
    fun level(level: Int, isDark: Boolean): Color =
        Color(if (isDark) WenguPalette.dark[level.coerceIn(0, 3)] else WenguPalette.light[level.coerceIn(0, 3)])

    fun check(isDark: Boolean): Color = Color(if (isDark) 0xFF25A0FD else 0xFF1689E5)
}
