/*
 * Builds the page's action menu as a modal bottom sheet from a JSON description of the page
 * (`info`) plus a few flags. Each row either calls one of the dedicated callbacks or calls `run`
 * with a command name and a JSON argument. Editing commands come from `PageCommands.editing(info)`
 * and are looked up by name. A command row appears only when that name is in the list, so the
 * sheet's contents change with the page. Word count and modification time are shown at the bottom
 * when available.
 */
package com.norbenor.os

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.format.DateTimeFormatter
import org.json.JSONObject

@Composable
fun NativePageMenu(
    info: JSONObject,
    journal: Boolean,
    favorite: Boolean,
    conflicts: Int,
    reading: Boolean?,
    close: () -> Unit,
    toggleFavorite: () -> Unit,
    toggleReading: () -> Unit,
    run: (String, JSONObject) -> Unit,
    copyLink: () -> Unit,
    shareLink: () -> Unit,
    copyText: () -> Unit,
    export: () -> Unit,
    shareFile: () -> Unit,
    trash: () -> Unit
) {
    // Keying by name lets `commandRow` fetch a command or get null; if two commands share a name,
    // the later one wins.
    val commands = PageCommands.editing(info).associateBy { it.name }

    // Skipping the partial state opens the sheet fully expanded; a swipe-down or outside tap calls
    // `close`.
    ModalBottomSheet(
        onDismissRequest = close,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        // The sheet can be taller than the screen, so the column scrolls inside it.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(bottom = 16.dp)
        ) {
            SheetRow(
                icon = if (favorite) R.drawable.ms_star_fill else R.drawable.ms_star,
                label = if (favorite) "取消收藏" else "收藏",
                onClick = toggleFavorite
            )
            SheetRow(R.drawable.ms_link, "复制链接", onClick = copyLink)
            SheetRow(R.drawable.ms_share, "分享链接", onClick = shareLink)
            MenuDivider()
            commandRow(commands, run, "pageIcon")
            commandRow(commands, run, "pageAddCover")
            commandRow(commands, run, "pageRemoveCover")
            MenuDivider()
            // A null `reading` hides the toggle entirely; true or false shows it with that checked
            // state.
            if (reading != null) {
                SheetRow(
                    icon = R.drawable.ms_menu_book,
                    label = "阅读模式",
                    trailing = "点正文不进入编辑",
                    checked = reading,
                    onClick = toggleReading
                )
            }
            Text(
                text = "版式",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // The default segment names the layout the page falls back to: `defaultLayout`
            // "document" shows 文档, and any other value, including a missing one, shows 大纲.
            val options = listOf(
                "default" to "默认（${if (info.optString("defaultLayout") == "document") "文档" else "大纲"}）",
                "outline" to "大纲",
                "document" to "文档"
            )
            // `isNull` is true for both a missing key and a JSON null, so either selects
            // "default". Any other string that matches no option leaves no segment selected.
            val selectedLayout = if (info.isNull("ownLayout")) "default" else info.optString("ownLayout")
            SingleChoiceSegmentedButtonRow(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 4.dp)
            ) {
                options.forEachIndexed { index, option ->
                    SegmentedButton(
                        selected = selectedLayout == option.first,
                        onClick = {
                            run("pageLayout", JSONObject().apply {
                                // The default choice sends `pageLayout` with an empty object, with
                                // no `layout` key; picking outline sends {"layout":"outline"}.
                                if (option.first != "default") put("layout", option.first)
                            })
                        },
                        shape = SegmentedButtonDefaults.itemShape(index, options.size),
                        label = { Text(option.second, maxLines = 1) }
                    )
                }
            }
            // The trailing note appears only for a positive count, e.g. 2 gives "有 2 个没采用的版本".
            SheetRow(
                icon = R.drawable.ms_history,
                label = "历史版本",
                trailing = if (conflicts > 0) "有 $conflicts 个没采用的版本" else null,
                onClick = { run("pageHistory", JSONObject()) }
            )
            MenuDivider()
            SheetRow(R.drawable.ms_content_copy, "复制全文", onClick = copyText)
            SheetRow(R.drawable.ms_share, "分享 Markdown 文件", onClick = shareFile)
            SheetRow(R.drawable.ms_download, "导出 Markdown", onClick = export)
            // The divider is drawn only if at least one row below it will render. The condition
            // mirrors the three `commandRow` lookups and the parts block; `&&` binds tighter than
            // `||`.
            if (commands.keys.any { it == "pageTemplate" || it == "pageMerge" || it == "pageTidy" } || info.optBoolean("hasParts") && info.optString("layout") == "document") {
                MenuDivider()
            }
            commandRow(commands, run, "pageTemplate")
            commandRow(commands, run, "pageMerge")
            commandRow(commands, run, "pageTidy")
            // Both `hasParts` and the resolved `layout` field (not `ownLayout`) must hold for the
            // two part rows to show.
            if (info.optBoolean("hasParts") && info.optString("layout") == "document") {
                SheetRow(R.drawable.ms_edit_square, "写 agency") {
                    run("pagePart", JSONObject().put("part", "agency"))
                }
                SheetRow(R.drawable.ms_edit_square, "写 reference") {
                    run("pagePart", JSONObject().put("part", "reference"))
                }
            }
            // Whether trashing is offered is decided from `info` and the `journal` flag together.
            if (PageCommands.canTrash(info, journal)) {
                MenuDivider()
                SheetRow(
                    icon = R.drawable.ms_delete,
                    label = "移到回收站",
                    destructive = true,
                    onClick = trash
                )
            }
            // A blank word count and a missing or non-positive `updatedAt` (where `optLong` yields
            // 0) are dropped. With both present the line reads like "<wordCount> · 修改于 3月5日
            // 14:07"; with neither, the text is skipped.
            val stats = listOf(
                info.optString("wordCount").takeIf { it.isNotBlank() },
                info.optLong("updatedAt").takeIf { it > 0 }?.let {
                    "修改于 " + Instant.ofEpochMilli(it)
                        .atZone(ShellTimeZone.zone)
                        .format(DateTimeFormatter.ofPattern("M月d日 HH:mm"))
                }
            ).filterNotNull().joinToString(" · ")
            if (stats.isNotEmpty()) {
                Text(
                    text = stats,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

@Composable
private fun commandRow(
    commands: Map<String, PageCommand>,
    run: (String, JSONObject) -> Unit,
    name: String
) {
    // An unknown name returns before emitting anything, so absent commands leave no gap in the
    // sheet.
    val command = commands[name] ?: return
    // The trailing ellipsis is removed from the command's label, and its `enabled` flag is passed
    // through, so a disabled command still shows as a row.
    SheetRow(
        icon = commandIcon(name),
        label = command.label.removeSuffix("…"),
        enabled = command.enabled,
        onClick = { run(name, JSONObject()) }
    )
}

@Composable
private fun MenuDivider() {
    // The vertical padding gives each group of rows some space above and below.
    HorizontalDivider(
        modifier = Modifier.padding(vertical = 4.dp),
        color = MaterialTheme.colorScheme.outlineVariant
    )
}

/**
 * Any name without its own branch, such as "pageTidy", gets the bulleted-list icon.
 */
private fun commandIcon(name: String): Int = when (name) {
    "pageIcon" -> R.drawable.ms_mood
    "pageAddCover", "pageRemoveCover" -> R.drawable.ms_wallpaper
    "pageHistory" -> R.drawable.ms_history
    "pageTemplate" -> R.drawable.ms_grid_view
    "pageMerge" -> R.drawable.ms_call_merge
    else -> R.drawable.ms_format_list_bulleted
}
