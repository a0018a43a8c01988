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

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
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
  private var optionsTitle: String = ""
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
