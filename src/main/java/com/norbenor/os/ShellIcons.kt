/*
 * Compose icon and color helpers for the shell: drawing a drawable with a default or explicit
 * tint, mapping symbol names to drawables, and converting hex strings and sync tones to colors.
 * syncTint chains these, using shellIsDark to choose the warning hex and falling back to the
 * current content color when that hex fails to parse.
 */
package com.norbenor.os

import androidx.annotation.DrawableRes
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource

// 移动端图标渲染 + 同步状态语义色。

/**
 * 移动端 Material Symbol 渲染辅助：
 *   - 不传 tint → 使用 LocalContentColor；
 *   - 显式传 tint 用于需要语义色（警告/危险）的调用点。
 */
@Composable
fun MsIcon(@DrawableRes res: Int, description: String?, modifier: Modifier = Modifier, tint: Color = androidx.compose.material3.LocalContentColor.current) {
    androidx.compose.material3.Icon(painterResource(res), description, modifier = modifier, tint = tint)
}

/** 把 "#RRGGBB" 解析成 Compose [Color]；非法时返回 null（调用方退回默认语义色）。 */
fun hexColor(value: String): Color? {
    if (value.length != 7 || value[0] != '#') return null
    val v = value.substring(1).toLongOrNull(16) ?: return null
    // Setting the top byte forces full opacity, so "#3366CC" becomes 0xFF3366CC.
    return Color(v or 0xFF000000L)
}

/**
 * 同步指示按钮语义三分级 → [Color]。WARN 取 [SyncLook.warnHex] 的 hex（解析失败退回 LocalContentColor），
 * DANGER 走 Material3 theme `colorScheme.error`。
 */
@Composable
fun syncTint(tone: SyncTone): Color = when (tone) {
    SyncTone.NORMAL -> androidx.compose.material3.LocalContentColor.current
    SyncTone.WARN -> hexColor(SyncLook.warnHex(shellIsDark()))
        ?: androidx.compose.material3.LocalContentColor.current
    SyncTone.DANGER -> androidx.compose.material3.MaterialTheme.colorScheme.error
}

/**
 * Returns true when the theme background is below mid luminance, so CandoTheme's dark scheme with
 * its black background reads as dark and the light scheme with its white background does not.
 */
@Composable
fun shellIsDark(): Boolean = androidx.compose.material3.MaterialTheme.colorScheme.background.luminance() < 0.5f

/**
 * Unknown symbol names map to null.
 */
@DrawableRes
fun menuIcon(symbol: String): Int? = when (symbol) {
    // Grids
    "square.grid.2x2" -> R.drawable.ms_grid_view
    "a.circle.fill" -> R.drawable.ms_format_color_text
    "paragraphsign" -> R.drawable.ms_format_paragraph
    "checkmark.square" -> R.drawable.ms_check_box
    "arrow.left.arrow.right" -> R.drawable.ms_swap_horiz
    "link" -> R.drawable.ms_link
    "xmark" -> R.drawable.ms_close
    // Chevrons
    "chevron.down" -> R.drawable.ms_expand_more
    "chevron.up" -> R.drawable.ms_expand_less
    "doc.on.doc" -> R.drawable.ms_content_copy
    "trash" -> R.drawable.ms_delete
    "arrow.triangle.2.circlepath" -> R.drawable.ms_sync
    "cube" -> R.drawable.ms_deployed_code
    "plus.magnifyingglass" -> R.drawable.ms_zoom_in
    else -> null
}

/** 解析 "#RRGGBB" 为 [Color]，失败返回 null（调用方退回默认色）。 */
fun parseTint(value: String?): Color? = runCatching {
    // Unlike hexColor, parseColor also accepts the eight-digit form with alpha; malformed input
    // throws inside runCatching and becomes null.
    if (value.isNullOrBlank() || !value.startsWith("#")) null
    else Color(android.graphics.Color.parseColor(value))
}.getOrNull()
