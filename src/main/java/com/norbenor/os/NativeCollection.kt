/*
 * The list panes of NativeNavigation (notes, tags, a tag's notes, favorites, recent and search):
 * a header with the pane title, the pane's own filters, the rows, and the load-more, busy, empty
 * and failure states. Every choice goes straight to NativeNavigation, which reloads the list.
 */
package com.norbenor.os

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.format.DateTimeFormatter

/**
 * Each pair is the value sent to nav and the label shown. The first element is what nav.sort is
 * compared with to check a row.
 */
private val noteSorts = listOf("updated" to "最近修改", "created" to "最近新建", "title" to "标题")
/**
 * Scope values are matched against nav.searchScope and passed unchanged to nav.setScope.
 */
private val searchScopes = listOf("all" to "全部", "title" to "标题", "content" to "正文")
/**
 * Sort values for search are matched against nav.searchSort.
 */
private val searchSorts = listOf("relevant" to "相关度", "updated" to "最近修改")

/**
 * Only showFilters is local state, kept with remember rather than saved; everything else comes
 * from nav on each composition.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun NativeCollectionScreen(
    nav: NativeNavigation,
    canCreate: Boolean,
    onCreateFromSearch: (SearchCreate) -> Unit,
    onPick: (NativeRow) -> Unit
) {
    // The pane is read once so the header, the control row, the list and the sheet all agree
    // within one composition.
    val pane = nav.pane
    var showFilters by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                nav.title,
                Modifier.weight(1f).padding(horizontal = 12.dp, vertical = 12.dp),
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.titleLarge
            )
            // The tune button exists only for panes that have a sheet: it opens the filter sheet
            // in SEARCH and the sort sheet in NOTES and TAG_NOTES.
            if (pane in listOf(NativePane.NOTES, NativePane.TAG_NOTES, NativePane.SEARCH)) {
                ShellIconButton(R.drawable.ms_tune, if (pane == NativePane.SEARCH) "筛选" else "排序") { showFilters = true }
            }
        }
        // This is the pane's own control row under the header. TAGS, TAG_NOTES, FAVORITES and PAGE
        // fall to the else branch and get none.
        when (pane) {
            NativePane.SEARCH -> SearchField(nav)
            NativePane.NOTES -> KindChips(nav)
            // Recent reuses the shared segmented row, so the same mode values as the side panel
            // reach nav.setRecent.
            NativePane.RECENT -> ChoiceRow(RECENT_MODES, nav.recentMode, pick = nav::setRecent)
            else -> {}
        }
        // nav.searchCreate is copied to a local so the null check below lets it be passed as
        // non-null to onCreateFromSearch.
        val create = nav.searchCreate
        if (pane == NativePane.SEARCH && create != null) {
            // When canCreate is false the create row is shown but disabled, not hidden.
            SheetRow(R.drawable.ms_add, create.label, enabled = canCreate) { onCreateFromSearch(create) }
        }
        // The caption appears only when the query is blank and there are rows to label.
        if (pane == NativePane.SEARCH && nav.query.isBlank() && nav.rows.isNotEmpty()) {
            Text(
                "最近查看",
                Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
        }
        // weight(1f) gives the list all the height left after the header and control rows. The Box
        // lets the spinner and the empty text overlay its centre.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // The dark flag is read once and reused for every row's icon tint.
            val dark = shellIsDark()
            LazyColumn(Modifier.fillMaxSize()) {
                // Rows are keyed by row.key so a reload keeps each row's identity and the scroll
                // position. LazyColumn does not accept two rows with the same key.
                items(nav.rows, key = { it.key }) { row ->
                    // Tags open their notes list; every other row is a note or a block hit.
                    val isTagList = pane == NativePane.TAGS
                    // In the tags pane every row is drawn with the tag look and the kind "tag",
                    // whatever the row's own look and kind are.
                    val look = if (isTagList) NoteKinds.tagLook else row.look
                    val kind = if (isTagList) "tag" else row.kind
                    // Tag rows open through nav.openTag; every other row goes to the caller's
                    // onPick. supportingContent is null when rowLine is empty, so such rows take
                    // one line.
                    ListItem(
                        headlineContent = { Text(row.title, maxLines = 1, overflow = TextOverflow.Ellipsis) },
                        modifier = Modifier.clickable { if (isTagList) nav.openTag(row) else onPick(row) },
                        supportingContent = rowLine(row).takeIf { it.isNotEmpty() }?.let {
                            { Text(it, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall) }
                        },
                        leadingContent = {
                            MsIcon(
                                NoteKinds.icon(look, kind),
                                null,
                                tint = NoteKinds.color(look, kind, dark) ?: MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        },
                        colors = ListItemDefaults.colors(containerColor = Color.Transparent)
                    )
                }
                // The failure item is added after the rows, so rows already loaded stay visible
                // above the error. Retry calls nav.reload() with no argument.
                nav.failure?.let { failure ->
                    item {
                        Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                            Text(failure, color = MaterialTheme.colorScheme.error)
                            TextButton(onClick = { nav.reload() }) { Text("重试") }
                        }
                    }
                }
                // Load more is hidden while there is a failure, leaving Retry as the only way on.
                // While busy it is disabled and relabelled, so repeated taps cannot start another
                // nav.reload(true).
                if (nav.canMore && nav.failure == null) {
                    item {
                        TextButton(
                            onClick = { nav.reload(true) },
                            enabled = !nav.busy,
                            modifier = Modifier.fillMaxWidth()
                        ) { Text(if (nav.busy) "正在加载…" else "加载更多") }
                    }
                }
            }
            // The overlay is used only for an empty list without a failure: a spinner while busy,
            // otherwise the pane's empty text. A null text shows nothing.
            if (nav.rows.isEmpty() && nav.failure == null) {
                if (nav.busy) {
                    CircularProgressIndicator(Modifier.align(Alignment.Center))
                } else emptyText(nav)?.let {
                    Text(
                        it,
                        Modifier.align(Alignment.Center).padding(24.dp),
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
    // The sheet is composed outside the Column, so it covers the whole screen.
    // skipPartiallyExpanded opens it fully at once.
    if (showFilters) {
        ModalBottomSheet(
            onDismissRequest = { showFilters = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        ) {
            // The search sheet stacks three sections, so the column scrolls in case they are
            // taller than the sheet.
            Column(Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp)) {
                if (pane == NativePane.SEARCH) {
                    SectionTitle("范围")
                    // Scope rows go through nav.setScope. The kind and sort rows below call
                    // setSearchFilter with the other two current values passed through unchanged.
                    // The sheet stays open, so several choices can be made in turn.
                    searchScopes.forEach { (value, label) ->
                        SheetRow(null, label, checked = nav.searchScope == value) { nav.setScope(value) }
                    }
                    // The "全部" entry uses a null kind, which matches nav.searchKind when no kind
                    // is set and shows no icon.
                    SectionTitle("类型")
                    (listOf(null to "全部") + NoteKinds.filters).forEach { (value, label) ->
                        SheetRow(
                            value?.let { NoteKinds.icon(it) },
                            label,
                            checked = nav.searchKind == value
                        ) { nav.setSearchFilter(nav.searchScope, value, nav.searchSort) }
                    }
                    SectionTitle("排序")
                    searchSorts.forEach { (value, label) ->
                        SheetRow(null, label, checked = nav.searchSort == value) {
                            nav.setSearchFilter(nav.searchScope, nav.searchKind, value)
                        }
                    }
                } else {
                    SectionTitle("排序")
                    // Unlike the search choices, picking a note sort closes the sheet first and
                    // then calls nav.updateSort.
                    noteSorts.forEach { (value, label) ->
                        SheetRow(null, label, checked = nav.sort == value) { showFilters = false; nav.updateSort(value) }
                    }
                }
            }
        }
    }
}

/** 最近查看 / 最近编辑，列表页和侧栏共用。 */
internal val RECENT_MODES = listOf("viewed" to "最近查看", "edited" to "最近编辑")

/** 单选分段按钮行：[options] 为 值 to 文字。 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ChoiceRow(options: List<Pair<String, String>>, selected: String, enabled: Boolean = true, pick: (String) -> Unit) {
    // A row is checked by comparing selected with each option's value. pick receives that value,
    // never the label.
    SingleChoiceSegmentedButtonRow(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
    ) {
        // itemShape(index, size) rounds only the outer ends of the first and last buttons, so the
        // row reads as one control.
        options.forEachIndexed { index, option ->
            SegmentedButton(
                selected = selected == option.first,
                onClick = { pick(option.first) },
                enabled = enabled,
                shape = SegmentedButtonDefaults.itemShape(index, options.size),
                label = { Text(option.second, maxLines = 1) }
            )
        }
    }
}

/**
 * The query searches only after typing pauses for 300ms; a changed query or filter has cleared the
 * results, and searchAnswered stays false until the next answer.
 */
@Composable
private fun SearchField(nav: NativeNavigation) {
    // The requester is remembered so the same instance stays attached to the field across
    // recompositions.
    val focus = remember { FocusRequester() }
    val focusManager = LocalFocusManager.current
    // Keyed on the flag: when it turns true the field takes focus and the flag is reset. The rerun
    // caused by the reset finds it false and does nothing, so each request focuses once.
    LaunchedEffect(nav.wantsSearchFocus) {
        if (nav.wantsSearchFocus) {
            focus.requestFocus()
            nav.wantsSearchFocus = false
        }
    }
    // Any change to the query or a filter cancels the running effect and starts a new delay, so
    // only the last change reaches the check. A reload is skipped if an answer already came or a
    // load is in flight.
    LaunchedEffect(nav.query, nav.searchScope, nav.searchKind, nav.searchSort) {
        kotlinx.coroutines.delay(300)
        if (!nav.searchAnswered && !nav.busy) nav.reload()
    }
    // The keyboard's search action skips the wait: it clears focus, which hides the keyboard, and
    // reloads at once. The clear button appears only while there is text.
    OutlinedTextField(
        value = nav.query,
        onValueChange = nav::updateQuery,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp)
            .focusRequester(focus),
        singleLine = true,
        placeholder = { Text("搜索笔记") },
        leadingIcon = { MsIcon(R.drawable.ms_search, null) },
        trailingIcon = if (nav.query.isNotEmpty()) {
            { ShellIconButton(R.drawable.ms_close, "清空") { nav.updateQuery("") } }
        } else null,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { focusManager.clearFocus(); nav.reload() })
    )
}

/** 笔记列表的类型筛选：全部、从侧栏选中的类型，以及各种笔记类型。 */
@Composable
private fun KindChips(nav: NativeNavigation) {
    // notesType is read once, so the "全部" check and the extra chip use the same value.
    val type = nav.notesType
    Row(
        Modifier
            .fillMaxWidth()
            .horizontalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // "全部" is selected only when neither a side-panel type nor a kind is set. It and the type
        // chip both call filterNotes(null).
        FilterChip(
            selected = type == null && nav.notesKind == null,
            onClick = { nav.filterNotes(null) },
            label = { Text("全部") }
        )
        // The type chip appears only when a type was chosen from the side panel. It is always
        // shown as selected, and tapping it clears the filter.
        if (type != null) {
            FilterChip(
                selected = true,
                onClick = { nav.filterNotes(null) },
                label = { Text(type.label) },
                leadingIcon = { MsIcon(NoteKinds.icon(type.look, type.kind), null, Modifier.size(18.dp)) }
            )
        }
        // A kind chip is selected by equality with nav.notesKind, so at most one kind is selected
        // at a time.
        NoteKinds.filters.forEach { (kind, label) ->
            FilterChip(
                selected = nav.notesKind == kind,
                onClick = { nav.filterNotes(kind) },
                label = { Text(label) }
            )
        }
    }
}

/** 分组小标题，筛选面板和设置共用。 */
@Composable
internal fun SectionTitle(text: String) {
    // The title has no click handling; it only spaces and mutes the text.
    Text(
        text,
        Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelMedium
    )
}

/** 一行说明：类名或命中的正文、首个标签、修改日期，缺的项省掉。 */
private fun rowLine(row: NativeRow) = listOf(
    row.detail.takeIf { it.isNotBlank() },
    row.tag.takeIf { it.isNotBlank() }?.let { "#$it" },
    row.updatedAt.takeIf { it > 0 }?.let {
        // A missing detail, a blank tag or an updatedAt of zero or less drops that part, so no
        // empty separators appear. The date is formatted in ShellTimeZone.zone, with month and day
        // only and no year.
        Instant.ofEpochMilli(it).atZone(ShellTimeZone.zone).format(DateTimeFormatter.ofPattern("M月d日"))
    }
).filterNotNull().joinToString(" · ")

/**
 * As an expression, this when must cover every NativePane value, so adding a pane does not compile
 * until it is given an empty text here.
 */
private fun emptyText(nav: NativeNavigation): String? = when (nav.pane) {
    NativePane.NOTES -> "还没有笔记"
    NativePane.TAG_NOTES -> "这个标签下还没有笔记"
    NativePane.TAGS -> "还没有标签"
    NativePane.FAVORITES -> "还没有收藏的笔记"
    NativePane.RECENT -> if (nav.recentMode == "edited") "最近没有编辑过的笔记" else "最近没有查看过的笔记"
    // In search, a blank query shows a prompt. After an answer with no rows the trimmed query is
    // quoted. Between typing and the answer the result is null, so only the spinner shows while
    // busy, or nothing.
    NativePane.SEARCH -> when {
        nav.query.isBlank() -> "输入关键词搜索笔记"
        nav.searchAnswered -> "没有找到「${nav.query.trim()}」"
        else -> null
    }
    // PAGE shows no empty text.
    NativePane.PAGE -> null
}
