/*
 * Defines fixed light and dark Material 3 color schemes and a CandoTheme wrapper that picks one by
 * a dark flag, while also providing a separate pair of shell background and surface colors through
 * LocalShellColors. Both schemes set surfaceTint to transparent, which stops Material 3 from
 * blending a tint into elevated surfaces, so elevated components keep the plain surface colors.
 * Code that reads LocalShellColors outside CandoTheme gets the light values.
 */
package com.norbenor.os

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

// Material 3 theme bridge for the native shell.

private val Light = lightColorScheme(
    primary = Color(0xFF171717),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE9E9EB),
    onPrimaryContainer = Color(0xFF171717),
    secondary = Color(0xFF404040),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE9E9EB),
    onSecondaryContainer = Color(0xFF171717),
    tertiary = Color(0xFF404040),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFE9E9EB),
    onTertiaryContainer = Color(0xFF171717),
    background = Color.White,
    onBackground = Color(0xFF0A0A0A),
    surface = Color.White,
    onSurface = Color(0xFF0A0A0A),
    surfaceVariant = Color(0xFFF5F5F5),
    onSurfaceVariant = Color(0xFF737373),
    surfaceTint = Color.Transparent,
    error = Color(0xFFDC2626),
    onError = Color.White,
    errorContainer = Color(0xFFFEE2E2),
    onErrorContainer = Color(0xFF7F1D1D),
    outline = Color(0xFFD4D4D4),
    outlineVariant = Color(0xFFE5E5E5),
    surfaceContainer = Color(0xFFF5F5F5),
    surfaceContainerHigh = Color(0xFFEFEFEF),
    surfaceContainerHighest = Color(0xFFE9E9EB),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White,
)

/**
 * The dark scheme's background is pure black, which makes shellIsDark report true under it; the
 * shell's own dark background supplied by CandoTheme is a separate value.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFE5E5E5),
    onPrimary = Color(0xFF171717),
    primaryContainer = Color(0xFF1F1F23),
    onPrimaryContainer = Color(0xFFF4F4F5),
    secondary = Color(0xFFD4D4D8),
    onSecondary = Color(0xFF171717),
    secondaryContainer = Color(0xFF1F1F23),
    onSecondaryContainer = Color(0xFFF4F4F5),
    tertiary = Color(0xFFD4D4D8),
    onTertiary = Color(0xFF171717),
    tertiaryContainer = Color(0xFF1F1F23),
    onTertiaryContainer = Color(0xFFF4F4F5),
    background = Color.Black,
    onBackground = Color(0xFFF4F4F5),
    surface = Color.Black,
    onSurface = Color(0xFFF4F4F5),
    surfaceVariant = Color(0xFF26262B),
    onSurfaceVariant = Color(0xFFA1A1AA),
    surfaceTint = Color.Transparent,
    error = Color(0xFFF87171),
    onError = Color(0xFF450A0A),
    errorContainer = Color(0xFF7F1D1D),
    onErrorContainer = Color(0xFFFEE2E2),
    outline = Color(0xFF52525B),
    outlineVariant = Color(0xFF3F3F46),
    surfaceContainer = Color(0xFF26262B),
    surfaceContainerHigh = Color(0xFF2E2E33),
    surfaceContainerHighest = Color(0xFF38383E),
    surfaceContainerLow = Color(0xFF141416),
    surfaceContainerLowest = Color.Black,
)

// 壳层背景/表面色，由 CandoTheme 按亮/暗注入；缺省为亮色值。
val LocalShellColors: ProvidableCompositionLocal<ShellColors> = staticCompositionLocalOf {
    // This default repeats the light branch of CandoTheme, so the two must change together to keep
    // unthemed screens matching light-themed ones.
    ShellColors(Color(0xFFF2F2F3), Color(0xFFE9E9EB))
}

/**
 * 按亮/暗注入壳层色 [LocalShellColors] 与对应的 Material 3 配色。
 */
@Composable
fun CandoTheme(dark: Boolean, content: @Composable () -> Unit) {
    val shell = when {
        dark -> ShellColors(
            sidebar = Color(0xFF0C0C0E),
            sidebarActive = Color(0xFF1F1F23),
        )
        else -> ShellColors(
            sidebar = Color(0xFFF2F2F3),
            sidebarActive = Color(0xFFE9E9EB),
        )
    }
    // Because this is a static local, a changed value recomposes everything under this provider
    // rather than only its readers, which suits a value that changes only when the dark flag
    // flips.
    CompositionLocalProvider(LocalShellColors provides shell) {
        // The scheme follows the same dark flag as the shell colors, so both layers always switch
        // together.
        MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
    }
}
