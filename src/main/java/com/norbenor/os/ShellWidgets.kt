/*
 * Small shared pieces of the shell: the sheet row used by menus and choice sheets, the icon button
 * of headers and bars, the keyboard-hide icon and the splash shown while the editor loads.
 */
package com.norbenor.os

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * 菜单行：图标 + 文字，下方可带一行说明；checked 时右侧打勾。
 * 不可用时整行变灰且不响应；destructive 用 error 色，tint 只给图标上色。
 */
@Composable
fun SheetRow(
    icon: Int?,
    label: String,
    trailing: String? = null,
    enabled: Boolean = true,
    destructive: Boolean = false,
    checked: Boolean = false,
    tint: Color? = null,
    onClick: () -> Unit
) {
    // One color serves the label and, without a tint, the icon. Disabled wins over destructive, so
    // a disabled destructive row is grey, not red.
    val color = when {
        !enabled -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f)
        destructive -> MaterialTheme.colorScheme.error
        else -> MaterialTheme.colorScheme.onSurface
    }
    // clickable with enabled false keeps the row drawn but ignores taps. A tint is used only while
    // enabled, so a disabled row greys a tinted icon too, and the checkmark appears only when
    // checked.
    ListItem(
        headlineContent = { Text(label, color = color) },
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick),
        supportingContent = trailing?.let {
            {
                // The optional trailing text is shown under the label as a supporting line, not at
                // the row's end.
                Text(
                    it,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        },
        leadingContent = icon?.let { { MsIcon(it, null, tint = tint?.takeIf { enabled } ?: color) } },
        trailingContent = if (checked) {
            { MsIcon(R.drawable.ms_check, "已选", tint = MaterialTheme.colorScheme.primary) }
        } else null,
        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
    )
}

/**
 * The description becomes the icon's content description; enabled goes to IconButton, which
 * ignores clicks when it is false.
 */
@Composable
fun ShellIconButton(icon: Int, description: String, enabled: Boolean = true, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled) {
        MsIcon(icon, description)
    }
}

@Composable
fun hideIcon() {
    // Draws only the icon with its description; it has no click handling of its own.
    MsIcon(R.drawable.ms_keyboard_hide, "收起键盘")
}

/** 编辑器加载期间的启动画面：品牌图居中。 */
@Composable
fun SplashBranding() {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Image(painterResource(R.drawable.cando_brand), "cando-os", Modifier.size(96.dp))
    }
}
