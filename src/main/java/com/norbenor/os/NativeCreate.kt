/*
 * Drives a native create dialog for notes and tasks as Compose state: the UI reads the observable
 * fields and calls the update and action methods. Every backend request goes through the injected
 * call function. Each request kind takes a guard from its own NavigationRequests and drops any
 * reply whose guard is no longer current, so reset, clearNote and clearTask can discard late
 * replies by taking a new guard. busy is shared by the note, search and task creates. Successful
 * creates and conflict openings close the dialog, clear their slice and pass a CreateRef to the
 * caller's done.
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
import org.json.JSONArray
import org.json.JSONObject

/**
 * call receives a method name, a JSON argument and a Result callback; every reply here is read
 * with getOrNull, so a failed Result is handled like a reply that is not a JSONObject.
 */
class NativeCreate(private val call: (String, JSONObject, (Result<Any?>) -> Unit) -> Unit) {
  /** The open dialog. Null means the manager is closed. */
  var step by mutableStateOf<CreateStep?>(null); private set

  /** Whether this workspace allows a bare note/task. Null while it is still unknown. */
  var available by mutableStateOf<Boolean?>(null); private set

  /** Shared in-flight guard for the note and task creates. */
  var busy by mutableStateOf(false); private set

  /** The latest failure. */
  var error by mutableStateOf<String?>(null); private set

  // Note-create state.
  var title by mutableStateOf(""); private set
  var types by mutableStateOf<List<CreateType>>(emptyList()); private set
  /**
   * more holds extra menu rows; selected searches types and more together but falls back only to
   * the first row of types.
   */
  var more by mutableStateOf<List<CreateType>>(emptyList()); private set

  /** The title the options were loaded for — decides whether `existing` is still valid. */
  private var optionsTitle by mutableStateOf("")
  /**
   * found is the existing note from the last applied createOptions reply; read it through
   * existing, which hides it once the title no longer matches.
   */
  private var found by mutableStateOf<CreateRef?>(null)

  /** The picked type. Null until the user chooses, then defaults to the first row. */
  private var picked by mutableStateOf<String?>(null)

  // Task-create state.
  var text by mutableStateOf(""); private set
  var taskTitle by mutableStateOf(""); private set
  var chips by mutableStateOf<List<TaskChip>>(emptyList()); private set
  var conflict by mutableStateOf<CreateRef?>(null); private set
  /**
   * conflicted records that the last createTask reply had a conflict key, even when that object
   * held no valid note and conflict stayed null.
   */
  var conflicted by mutableStateOf(false); private set

  // Per-slice stale guards: a slower earlier reply must not replace a newer one, and a
  // confirmed create must not be followed by the old in-flight preview overwriting the
  // reset state.
  private val probes = NavigationRequests()   // the workspace availability probe
  private val options = NavigationRequests()  // createOptions
  private val previews = NavigationRequests() // taskPreview
  /**
   * actions guards the createNote and createTask replies; each create and each reset takes a new
   * guard, so any earlier create reply becomes stale.
   */
  private val actions = NavigationRequests()

  /** The existing note the current title collides with. Gated on title freshness, so
   *  editing the title instantly hides an option for the old title. */
  val existing: CreateRef? get() = if (optionsTitle == title.trim()) found else null

  /** The selected class: the picked type, else the first menu row. */
  val selected: CreateType? get() = (types + more).firstOrNull { it.id == picked } ?: types.firstOrNull()

  /** Open the manager at [draft] (capture) or the picker. Unless the workspace is already
   *  known to be allowed, ask again and unblock only an allowed workspace. */
  fun open(draft: Boolean = false) {
    error = null
    step = if (draft) CreateStep.INBOX else CreateStep.MENU
    // Only a confirmed true skips the probe; for null or false the current reply sets available to
    // true exactly when it is a JSONObject, and to false otherwise, failures included.
    if (available == true) return
    val guard = probes.next()
    call("createOptions", JSONObject().put("title", "")) { result ->
      if (probes.current(guard)) available = result.getOrNull() is JSONObject
    }
  }

  /** Move to [next], loading that slice's data. Navigating clears a stale error. */
  fun go(next: CreateStep) {
    error = null
    step = next
    when (next) {
      // Only NOTE loads data on entry; the task preview loads only through explicit loadPreview
      // calls.
      CreateStep.NOTE -> loadOptions()
      else -> Unit
    }
  }

  /** Close the dialog. While a create is in flight it stays up. */
  fun close() { if (!busy) step = null }

  /** Back to the picker, wherever the dialog was. */
  fun back() { if (!busy) { error = null; step = CreateStep.MENU } }

  /** Close and discard everything. */
  fun reset() {
    // Bumping all four guards first makes every outstanding reply stale, so none can refill state
    // or clear busy after the reset.
    probes.next(); options.next(); previews.next(); actions.next()
    step = null; available = null; busy = false; error = null
    clearNote(); clearTask()
  }

  private fun clearNote() {
    options.next() // an outstanding createOptions reply must not repopulate cleared state
    title = ""; types = emptyList(); more = emptyList()
    optionsTitle = ""; found = null; picked = null
  }

  private fun clearTask() {
    // Invalidate the in-flight preview too, so a late reply does not repopulate cleared state.
    previews.next()
    text = ""; taskTitle = ""; chips = emptyList(); conflict = null; conflicted = false
  }

  // Note.

  /** Capped at 500 characters, and locked while a create is in flight. */
  fun updateTitle(value: String) {
    // An over-long value is rejected whole, not truncated: pasting 501 characters leaves the old
    // title in place.
    if (value.length > 500 || busy) return
    title = value
    error = null
  }

  /**
   * Only the id is kept; if that id is absent from later types and more, selected falls back to
   * the first row of types.
   */
  fun pick(type: CreateType) { picked = type.id }

  fun loadOptions() {
    val guard = options.next()
    call("createOptions", JSONObject().put("title", title)) { result ->
      if (!options.current(guard)) return@call
      val value = result.getOrNull() as? JSONObject ?: return@call
      // A reply without a types array yields an empty list, so the menu is cleared rather than
      // keeping old rows.
      types = value.optJSONArray("types").types()
      more = value.optJSONArray("more").types()
      // The reply's echoed title is stored, not the title sent, so existing shows a hit only when
      // that echo equals the current trimmed title, e.g. "Plan" against a field holding " Plan ".
      optionsTitle = value.optString("title")
      found = value.optJSONObject("existing").ref()
    }
  }

  /** Create (or open the matching) note, then open it. Blocked while a create is in flight,
   *  so a tap cannot double-fire. */
  fun createNote(done: (CreateRef) -> Unit) {
    val newTitle = title.trim()
    // A title of only spaces trims to empty and does nothing.
    if (newTitle.isEmpty() || busy) return
    // A duplicate title opens the existing note — do not create again.
    existing?.let { hit ->
      step = null
      clearNote()
      done(hit)
      return
    }
    // With no types loaded, the class id is sent as an empty string.
    make(newTitle, selected?.id.orEmpty(), done = { ref ->
      step = null
      clearNote()
      done(ref)
    })
  }

  // Create from a search entry. Shares the in-flight guard, but the caller owns the failure.
  fun createFromSearch(target: SearchCreate, done: (CreateRef) -> Unit, failed: (String) -> Unit) {
    if (busy) return
    // The search entry's title is sent as given, without createNote's trim and empty check, and a
    // failure goes to failed instead of error.
    make(target.title, target.classId, failed, done)
  }

  private fun make(
    newTitle: String,
    classId: String,
    // Where a failure lands: the manager's dialog error, or the caller's pane error.
    failed: (String) -> Unit = { error = it },
    done: (CreateRef) -> Unit,
  ) {
    busy = true
    error = null
    val guard = actions.next()
    call("createNote", JSONObject().put("title", newTitle).put("classId", classId)) { result ->
      if (!actions.current(guard)) return@call
      // busy is cleared only by the current reply or by reset; a stale reply leaves it alone.
      busy = false
      val value = result.getOrNull() as? JSONObject
      val id = value?.optString("objectId").orEmpty()
      // Open only a valid note id.
      if (WebPolicy.noteRoute(id) != null) {
        done(CreateRef(id, newTitle))
      } else {
        val message = value?.optString("error").orEmpty()
        // A blank or absent error field falls back to a fixed message.
        failed(message.ifBlank { "没有建成，可以再试一次" })
      }
    }
  }

  // Task.

  fun updateText(value: String) {
    if (value.length > 2000 || busy) return
    text = value
    error = null
    // An edit invalidates any offered conflict.
    conflict = null
    conflicted = false
  }

  fun loadPreview() {
    // The text is sent untrimmed; only the reply for the latest request is applied.
    val guard = previews.next()
    call("taskPreview", JSONObject().put("text", text)) { result ->
      if (!previews.current(guard)) return@call
      val value = result.getOrNull() as? JSONObject ?: return@call
      taskTitle = value.optString("title")
      val array = value.optJSONArray("chips")
      chips = (0 until (array?.length() ?: 0)).mapNotNull { i ->
        val chip = array?.optJSONObject(i) ?: return@mapNotNull null
        // Chips with a blank label are dropped, while an empty kind is kept.
        TaskChip(chip.optString("kind"), chip.optString("label")).takeUnless { it.label.isBlank() }
      }
    }
  }

  /** Create the task, then open it. Unavailable until the text is non-blank and no create is
   *  in flight, so it cannot double-fire. */
  fun createTask(done: (CreateRef) -> Unit) {
    if (text.isBlank() || busy) return
    busy = true
    error = null
    conflict = null
    conflicted = false
    val guard = actions.next()
    call("createTask", JSONObject().put("text", text)) { result ->
      if (!actions.current(guard)) return@call
      busy = false
      val value = result.getOrNull() as? JSONObject
      val id = value?.optString("objectId").orEmpty()
      if (WebPolicy.noteRoute(id) != null) {
        // taskTitle is the last applied preview title, which may belong to older text or be empty;
        // a blank one falls back to a fixed name.
        val name = taskTitle.ifBlank { "任务" }
        step = null
        clearTask()
        done(CreateRef(id, name))
      } else if (value != null) {
        if (value.has("conflict")) {
          conflicted = true
          // ref() returns null for an invalid id, so conflicted can be true while openConflict
          // returns without doing anything.
          conflict = value.optJSONObject("conflict").ref()
        } else {
          error = value.optString("error").ifBlank { "没有建成，内容还在这里，可以再试一次" }
        }
      } else {
        // No usable reply: the create may have landed. Never imply failure.
        error = "未能确认是否建成，内容还在这里；请先看看任务有没有，避免重复"
      }
    }
  }

  /** Open the conflicting note, and close. */
  fun openConflict(done: (CreateRef) -> Unit) {
    val target = conflict ?: return
    step = null
    clearTask()
    done(target)
  }

  private fun JSONArray?.types(): List<CreateType> =
    (0 until (this?.length() ?: 0)).mapNotNull { i ->
      val row = this?.optJSONObject(i) ?: return@mapNotNull null
      val id = row.optString("id")
      // Rows with a blank id are skipped; a blank label shows the id, so a row with only id "x"
      // gets label "x".
      if (id.isBlank()) return@mapNotNull null
      CreateType(id, row.optString("label").ifBlank { id }, TypeLook.of(row))
    }

  /** An optional note — a row with no, or only an invalid, id carries none. */
  private fun JSONObject?.ref(): CreateRef? {
    val id = this?.optString("id").orEmpty()
    // A null receiver yields an empty id, so validity rests entirely on WebPolicy.noteRoute
    // accepting the id.
    if (WebPolicy.noteRoute(id) == null) return null
    val refTitle = this?.optString("title").orEmpty()
    return CreateRef(id, refTitle.ifBlank { "未命名" })
  }
}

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
