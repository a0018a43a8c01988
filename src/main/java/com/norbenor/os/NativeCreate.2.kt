/*
 * Builds the Compose screens of a create flow: a menu of cards, and the note and task forms
 * reached from it, all reading and writing one shared NativeCreate object. CreateMenu sends the
 * user on with create.go and a CreateStep, or calls the today callback directly. Each form binds
 * its text field to NativeCreate through an update method. It reloads derived data (type options
 * or a task preview) 200ms after the text stops changing. It submits through createNote or
 * createTask with a done callback that receives a CreateRef. Both forms share CreateHeader, and
 * create.busy disables the field, the back button and the confirm button while a submit is in
 * flight.
 */
package com.norbenor.os

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldColors
import androidx.compose.material3.TextFieldDefaults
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shows two rows of cards. Inbox and diary are always present, while task and note appear only
 * when create.available equals true, so any other value hides that whole row.
 */
@Composable
fun CreateMenu(
    create: NativeCreate,
    today: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            "新建",
            modifier = Modifier
                .fillMaxWidth()
                .padding(bottom = 4.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.titleMedium,
        )
        // Computed once and passed to every NoteKinds.color call below, so all card tints follow
        // the same light or dark choice.
        val dark = shellIsDark()
        // Each card gets weight(1f), so the two cards split the row width evenly whatever their
        // text length.
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            CreateCard(
                icon = R.drawable.ms_edit_square,
                title = "Inbox",
                detail = "记一条，收进今天",
                tint = MaterialTheme.colorScheme.onSurface,
                modifier = Modifier.weight(1f),
            ) { create.go(CreateStep.INBOX) }
            // The diary card calls today directly instead of create.go, so it does not move
            // NativeCreate to another CreateStep.
            CreateCard(
                icon = R.drawable.ms_calendar_month,
                title = "日记",
                detail = "打开今天，直接写",
                tint = NoteKinds.color(TypeLook(), "daily", dark),
                modifier = Modifier.weight(1f),
                onClick = today,
            )
        }
        // 任务和笔记只在可用时才显示。
        if (create.available == true) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                CreateCard(
                    icon = R.drawable.ms_check_box,
                    title = "任务",
                    detail = "一句话带上日期",
                    tint = NoteKinds.color(TypeLook(), "task", dark),
                    modifier = Modifier.weight(1f),
                ) { create.go(CreateStep.TASK) }
                CreateCard(
                    icon = R.drawable.ms_description,
                    title = "笔记",
                    detail = "概念、Idea、页面…",
                    tint = NoteKinds.color(TypeLook(), "concept", dark),
                    modifier = Modifier.weight(1f),
                ) { create.go(CreateStep.NOTE) }
            }
        }
    }
}

/**
 * Draws one menu card: a tinted icon badge above a title and a one-line detail, with the whole
 * surface clickable.
 */
@Composable
private fun CreateCard(
    icon: Int,
    title: String,
    detail: String,
    tint: Color?,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // NoteKinds.color may return null. In that case the card falls back to the theme primary, so
    // the badge and icon always have a colour.
    val accent = tint ?: MaterialTheme.colorScheme.primary
    Surface(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(18.dp),
        color = MaterialTheme.colorScheme.surfaceContainerHigh,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // The badge background is the accent at 14% alpha, and the icon inside uses the full
            // accent, so both come from one colour.
            Surface(
                modifier = Modifier.size(40.dp),
                shape = RoundedCornerShape(12.dp),
                color = accent.copy(alpha = 0.14f),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    MsIcon(icon, null, tint = accent)
                }
            }
            Column {
                Text(title, style = MaterialTheme.typography.titleMedium)
                // Limited to one line with an ellipsis, so long detail text cannot make cards in
                // the same row differ in height.
                Text(
                    detail,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** 返回 ← / 标题 / 右边的确认钮。 */
@Composable
fun CreateHeader(
    title: String,
    subtitle: String?,
    confirm: String,
    enabled: Boolean,
    busy: Boolean,
    back: () -> Unit,
    submit: () -> Unit,
) {
    // Lays out back, a centred title column that takes the remaining width, and the confirm
    // button.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Back is disabled only while busy, so the user cannot leave the form in the middle of a
        // submit.
        ShellIconButton(
            icon = R.drawable.ms_arrow_back,
            description = "返回新建面板",
            enabled = !busy,
            onClick = back,
        )
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            // The subtitle line is left out entirely when null, and both forms below pass null.
            if (subtitle != null) {
                Text(
                    subtitle,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Confirm needs both the caller's enabled flag and not busy. For example, a non-blank
        // title during a submit still gives a disabled button.
        ShellIconButton(
            icon = R.drawable.ms_check,
            description = confirm,
            enabled = enabled && !busy,
            onClick = submit,
        )
    }
}

/**
 * Makes the container and indicator transparent in every state, so the text fields show no box or
 * underline against the sheet.
 */
@Composable
private fun plainFieldColors() = TextFieldDefaults.colors(
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
    disabledContainerColor = Color.Transparent,
    focusedIndicatorColor = Color.Transparent,
    unfocusedIndicatorColor = Color.Transparent,
    disabledIndicatorColor = Color.Transparent,
)

/**
 * 笔记建单：一个名字输入框加类型 chip，少用的类型收进「更多」。
 */
@Composable
fun NoteCreateForm(
    create: NativeCreate,
    done: (CreateRef) -> Unit,
) {
    // Focus is requested once, on first composition, because the Unit key never changes.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    // 输入停 200ms 再读类型，连打时不每键都读。
    LaunchedEffect(create.title) {
        // Each change to create.title cancels the previous effect and starts a new one, so the
        // delay restarts. Typing three keys 100ms apart gives a single loadOptions call, 200ms
        // after the last key.
        kotlinx.coroutines.delay(200)
        create.loadOptions()
    }

    // Read once per composition. It picks the confirm label and decides whether the type chips or
    // the same-name notice is shown.
    val existing = create.existing
    // Local UI state for the More dropdown. It is remembered across recompositions but not kept in
    // NativeCreate.
    var showMore by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .padding(bottom = 16.dp),
    ) {
        // Busy is checked first. When a submit is running and a same-name note exists, the label
        // is still the busy one.
        val action = when {
            create.busy -> "正在新建"
            existing != null -> "打开已有的"
            else -> "新建"
        }
        // The button is disabled for a blank or whitespace-only title. Submit passes the caller's
        // done callback straight to createNote.
        CreateHeader(
            title = "新建笔记",
            subtitle = null,
            confirm = action,
            enabled = create.title.isNotBlank(),
            busy = create.busy,
            back = create::back,
            submit = { create.createNote(done) },
        )
        // The field is disabled while busy. The keyboard Done action submits through the same
        // createNote call with done as the header button.
        TextField(
            value = create.title,
            onValueChange = create::updateTitle,
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus),
            enabled = !create.busy,
            singleLine = true,
            textStyle = MaterialTheme.typography.titleLarge,
            placeholder = { Text("名字") },
            colors = plainFieldColors(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            keyboardActions = KeyboardActions(onDone = { create.createNote(done) }),
        )

        // When a same-name note exists, the type chips are replaced by a notice, because no new
        // note with a type will be made.
        if (existing != null) {
            Text(
                "已有同名笔记「${existing.title}」，不新建，点右上角打开",
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // The row scrolls horizontally, so any number of type chips and the More chip fit on
            // one line.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val dark = shellIsDark()
                // The chip list is create.types plus the selected type only when it is missing
                // from types. With types [A, B], selecting C from More shows A, B, C, while
                // selecting A shows just A, B with no duplicate.
                val selected = create.selected
                // 选中的类型不在常用列表里时，补在末尾。
                (create.types + listOfNotNull(selected?.takeIf { it !in create.types })).forEach { type ->
                    FilterChip(
                        selected = type == selected,
                        onClick = { create.pick(type) },
                        label = { Text(type.label) },
                        leadingIcon = {
                            MsIcon(
                                NoteKinds.icon(type.look, "custom"),
                                null,
                                tint = NoteKinds.color(type.look, "custom", dark)
                                    ?: LocalContentColor.current,
                                modifier = Modifier.size(18.dp),
                            )
                        },
                    )
                }
                // The More chip and its menu are composed only when create.more has entries.
                if (create.more.isNotEmpty()) {
                    Box {
                        AssistChip(
                            onClick = { showMore = true },
                            label = { Text("更多") },
                            leadingIcon = {
                                MsIcon(R.drawable.ms_expand_more, null)
                            },
                        )
                        // Placed in the same Box as the chip, so the menu opens anchored at the
                        // More chip.
                        DropdownMenu(
                            expanded = showMore,
                            onDismissRequest = { showMore = false },
                        ) {
                            // Choosing an item closes the menu and then picks the type. The append
                            // rule above then shows that type as an extra selected chip.
                            create.more.forEach { type ->
                                DropdownMenuItem(
                                    text = { Text(type.label) },
                                    onClick = {
                                        showMore = false
                                        create.pick(type)
                                    },
                                    leadingIcon = {
                                        MsIcon(
                                            NoteKinds.icon(type.look, "custom"),
                                            null,
                                            tint = NoteKinds.color(type.look, "custom", dark)
                                                ?: LocalContentColor.current,
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
            }
        }

        // Any error from NativeCreate is shown under the form in the error colour, whichever
        // branch is displayed above.
        create.error?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * 任务建单：一句话带日期。
 */
@Composable
fun TaskCreateForm(
    create: NativeCreate,
    done: (CreateRef) -> Unit,
) {
    // Same focus-on-open pattern as the note form: focus is requested once on first composition.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { focus.requestFocus() }

    // 输入停 200ms 再取预览。
    LaunchedEffect(create.text) {
        // Restarts on every change to create.text, so loadPreview runs only after 200ms without
        // typing.
        kotlinx.coroutines.delay(200)
        create.loadPreview()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .imePadding()
            .padding(bottom = 16.dp),
    ) {
        // Only busy changes the label. The task form has no same-name check before submit, unlike
        // the note form.
        val action = when {
            create.busy -> "正在添加"
            else -> "添加"
        }
        // Submit is enabled by a non-blank sentence, and the task name itself comes from parsing
        // that sentence.
        CreateHeader(
            title = "新建任务",
            subtitle = null,
            confirm = action,
            enabled = create.text.isNotBlank(),
            busy = create.busy,
            back = create::back,
            submit = { create.createTask(done) },
        )

        // 一句话输入：多行，日期时间直接写在话里。
        TextField(
            value = create.text,
            onValueChange = create::updateText,
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 72.dp, max = 200.dp)
                .focusRequester(focus),
            enabled = !create.busy,
            textStyle = MaterialTheme.typography.titleLarge,
            placeholder = { Text("添加任务") },
            colors = plainFieldColors(),
        )

        // 解析出来的提醒项，有几个摆几个；一个没有就给一句写法提示。
        if (create.chips.isEmpty()) {
            // Shown when parsing found no chips. In this case the parsed task name is not shown
            // either, because it lives in the other branch.
            Text(
                "日期、时刻、截止直接写在句子里，比如“明天下午3点 交报告 截止周五”",
                modifier = Modifier.padding(horizontal = 16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        } else {
            // Parsed chips sit in one horizontally scrolling row, however many there are.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each chip takes its icon from taskChipIcon and its colour from its kind.
                for (chip in create.chips) {
                    // Only the deadline kind is drawn in the error colour, and every other kind
                    // uses primary.
                    val tint = if (chip.kind == "deadline") {
                        MaterialTheme.colorScheme.error
                    } else {
                        MaterialTheme.colorScheme.primary
                    }
                    // RoundedCornerShape(50) means 50 percent corners, which gives a pill shape.
                    // The fill is the tint at 12% alpha.
                    Surface(shape = RoundedCornerShape(50), color = tint.copy(alpha = 0.12f)) {
                        Row(
                            modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The icon and the label share the same tint, so a deadline chip is
                            // red throughout.
                            MsIcon(taskChipIcon(chip.kind), null, tint = tint, modifier = Modifier.size(16.dp))
                            Text(chip.label, color = tint, style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }

            // 解析出的任务名，空就不显示。
            if (create.taskTitle.isNotBlank()) {
                // Shown only when chips exist and the parsed title is not blank.
                Text(
                    "任务名：${create.taskTitle}",
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // 名字被别的对象占着，本单还没建：有已有对象时可以直接去那边。
        if (create.conflicted) {
            // Shown while conflicted is set. The wording and the Open button depend on whether a
            // conflicting object is known.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // May be null even when conflicted. In that case the generic message appears and
                // no Open button is offered.
                val conflict = create.conflict
                Text(
                    conflict?.let { "已经有一个叫“${it.title}”的对象，这个任务还没建。" }
                        ?: "这个名字不能用，这个任务还没建。",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.error,
                )
                // Open hands the same done callback to openConflict, so leaving through the
                // conflict ends the form the same way a created task does.
                if (conflict != null) {
                    TextButton(onClick = { create.openConflict(done) }) {
                        Text("打开")
                    }
                }
            }
        }

        // Errors are shown last, under the conflict row, in the error colour.
        create.error?.let {
            Text(
                it,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.error,
            )
        }
    }
}

/**
 * Maps a chip kind to an icon. Only time, repeat and quadrant have their own icons, so any other
 * kind, deadline included, gets the date-range icon.
 */
private fun taskChipIcon(kind: String) = when (kind) {
    "time" -> R.drawable.ms_schedule
    "repeat" -> R.drawable.ms_sync
    "quadrant" -> R.drawable.ms_grid_view
    else -> R.drawable.ms_date_range
}
