/*
 * Draws the editor's floating toolbar and its bottom-sheet action menu, and sends every tap back
 * to the caller as an action string. EditorKeyboardBar shows one of two fixed button lists
 * depending on format.open. In format mode taps go to formatting; otherwise they go to keyboard.
 * EditorActionDialog lays out a tree of EditorMenuItem, and EditorActionRows walks it recursively,
 * passing leaf actions to pick. No state is kept here beyond scroll positions, so the caller owns
 * what each action does and when the sheet closes.
 */
package com.norbenor.os

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Used while format is closed; each tap sends its action to the keyboard callback. The link entry
 * has no icon, so the bar draws its text instead.
 */
internal val keyboardButtons = listOf(
    EditorButton("outdent", "反缩进", R.drawable.ms_format_indent_decrease),
    EditorButton("indent", "缩进", R.drawable.ms_format_indent_increase),
    EditorButton("moveUp", "上移", R.drawable.ms_arrow_upward),
    EditorButton("moveDown", "下移", R.drawable.ms_arrow_downward),
    EditorButton("todo", "待办", R.drawable.ms_check_box),
    EditorButton("link", "插入双链", null, "[["),
    EditorButton("slash", "插入块", R.drawable.ms_add),
    EditorButton("undo", "撤销", R.drawable.ms_undo),
    EditorButton("redo", "重做", R.drawable.ms_redo)
)

/**
 * Used while format is open; taps go to formatting. Some actions, such as indent and link, also
 * appear in keyboardButtons, so the same action string reaches a different callback depending on
 * the mode.
 */
internal val formatButtons = listOf(
    EditorButton("bold", "粗体", R.drawable.ms_format_bold),
    EditorButton("italic", "斜体", R.drawable.ms_format_italic),
    EditorButton("strike", "删除线", R.drawable.ms_format_strikethrough),
    EditorButton("underline", "下划线", R.drawable.ms_format_underlined),
    EditorButton("outdent", "反缩进", R.drawable.ms_format_indent_decrease),
    EditorButton("indent", "缩进", R.drawable.ms_format_indent_increase),
    EditorButton("link", "链接", R.drawable.ms_link),
    EditorButton("code", "行内代码", R.drawable.ms_code),
    EditorButton("color", "颜色", R.drawable.ms_palette),
    EditorButton("kind", "块样式", R.drawable.ms_format_paragraph),
    EditorButton("mention", "Super Linking", R.drawable.ms_alternate_email)
)

@Composable
internal fun EditorKeyboardBar(
    format: EditorFormat,
    keyboard: (String) -> Unit,
    formatting: (String) -> Unit
) {
    // Pill-shaped container; its 24dp corner radius is half the 48dp row height.
    Surface(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 4.dp),
        shape = RoundedCornerShape(24.dp),
        color = MaterialTheme.colorScheme.surfaceContainer
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .height(48.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Switching between keyboard and format buttons gives the row a fresh scroll state
            key(format.open) {
                // weight(1f) gives the scrolling buttons only the width left over, so the divider
                // and hide button stay pinned at the right end however many buttons there are.
                Row(
                    Modifier
                        .weight(1f)
                        .horizontalScroll(rememberScrollState())
                        .padding(start = 4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val buttons = if (format.open) formatButtons else keyboardButtons
                    // The kind button is dropped entirely unless format.canKind is true, so the
                    // list can shrink by one without leaving an empty slot.
                    buttons.forEach { button ->
                        if (button.action != "kind" || format.canKind) {
                            // Highlighting applies only in format mode, so keyboard buttons are
                            // never shaded even when format.active contains an action they share,
                            // such as indent.
                            val active = format.open && format.active.contains(button.action)
                            // The click lambda is remembered against format, both callbacks and
                            // the button. It is rebuilt whenever any of them changes, and it reads
                            // format.open from the captured format when tapped.
                            Box(
                                Modifier
                                    .size(44.dp)
                                    .background(
                                        if (active) {
                                            MaterialTheme.colorScheme.surfaceContainerHighest
                                        } else Color.Transparent,
                                        RoundedCornerShape(10.dp)
                                    )
                                    .clickable(onClickLabel = button.label, onClick = remember(format, formatting, button, keyboard) {
                                        { if (format.open) formatting(button.action) else keyboard(button.action) }
                                    })
                                    .semantics {
                                        // The label becomes the accessibility description, which
                                        // is why the icon below passes a null description and is
                                        // not announced twice.
                                        contentDescription = button.label
                                    },
                                contentAlignment = Alignment.Center
                            ) {
                                // A button with no icon falls back to its text; orEmpty renders an
                                // empty label when text is also null.
                                if (button.icon == null) {
                                    Text(
                                        button.text.orEmpty(),
                                        style = MaterialTheme.typography.titleMedium
                                    )
                                } else {
                                    MsIcon(button.icon, null)
                                }
                            }
                        }
                    }
                }
            }
            VerticalDivider(
                Modifier.height(24.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            // Hide always goes to the keyboard callback, in either mode.
            IconButton(remember(keyboard) {
                { keyboard("hide") }
            }) {
                hideIcon()
            }
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EditorActionDialog(
    title: String,
    items: List<EditorMenuItem>,
    close: () -> Unit,
    pick: (String) -> Unit
) {
    // skipPartiallyExpanded opens the sheet straight to full height. Only a dismiss calls close;
    // choosing an item just calls pick, which decides whether the sheet closes.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // Scrolls vertically, so long or deeply nested menus stay reachable.
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
        ) {
            Text(title, Modifier.padding(horizontal = 16.dp, vertical = 4.dp), style = MaterialTheme.typography.titleSmall)
            EditorActionRows(items, pick)
        }
    }
}

@Composable
private fun EditorActionRows(items: List<EditorMenuItem>, pick: (String) -> Unit) {
    // Items with children are drawn as groups and those without as leaves. A group's own action,
    // tint and symbol are never read.
    items.forEach { item ->
        if (item.children.isNotEmpty()) {
            // Every group starts with a divider, even the first one, so a sheet that opens with a
            // group shows a line under the title.
            HorizontalDivider(
                Modifier.padding(vertical = 4.dp),
                color = MaterialTheme.colorScheme.outlineVariant
            )
            // Blank group titles are skipped, so an untitled group is separated only by the
            // divider.
            if (item.title.isNotBlank()) {
                Text(
                    item.title,
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium
                )
            }
            // Recursion passes the same pick down, so nested groups of any depth report leaf
            // actions through one callback.
            EditorActionRows(item.children, pick)
        } else {
            // A leaf with a null action is not drawn at all, rather than being drawn disabled.
            if (item.action != null) {
                // A null result means no usable colour; both row kinds below accept that.
                val tint = parseTint(item.tint)
                // A colour swatch row is used only when the symbol is circle.fill and the tint
                // parses. If the tint does not parse, the item falls through to a normal SheetRow.
                if (item.symbol == "circle.fill" && tint != null) {
                    ListItem(
                        headlineContent = {
                            Text(item.title)
                        },
                        modifier = Modifier.clickable(enabled = !item.disabled, onClick = remember(pick, item) {
                            { pick(item.action) }
                        }),
                        leadingContent = {
                            Box(Modifier.size(20.dp).background(tint, CircleShape))
                        },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                } else {
                    // Icon choice: menuIcon's mapping first, then the generic subject icon for any
                    // other non-blank symbol, else none. For example, symbol "" gives null, while
                    // an unmapped "xyz" gives ms_subject. Disabled items stay visible but do not
                    // respond to taps.
                    SheetRow(
                        menuIcon(item.symbol) ?: item.symbol.takeIf(String::isNotBlank)?.let { R.drawable.ms_subject },
                        item.title,
                        enabled = !item.disabled,
                        destructive = item.destructive,
                        checked = item.checked,
                        tint = tint,
                        onClick = remember(pick, item) {
                            { pick(item.action) }
                        }
                    )
                }
            }
        }
    }
}
