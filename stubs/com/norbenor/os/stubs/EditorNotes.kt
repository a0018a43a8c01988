/*
 * Stand-in for the web editor's notes data (the account's workspace that the page reads and
 * writes): an in-memory store of notes (id as a UUID, title, kind, type, tags, dates, favorite,
 * trashed, text as blocks) and types, filled by a run through add/tag/type, with the queries and
 * changes behind the page's bridge answers: lists, search, journal days, heat levels, create and
 * capture. A new store holds one type per kind of NoteKinds.filters and no notes.
 */
package com.norbenor.os.stubs

import com.norbenor.os.NoteKinds
import com.norbenor.os.WenguCount
import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object EditorNotes {
    class Block(val id: String, var text: String)

    class Note internal constructor(val id: String, var title: String, var kind: String, var type: String?) {
        val tags = mutableListOf<String>()
        val blocks = mutableListOf<Block>()
        /** The journal day of a daily note. */
        var date: LocalDate? = null
        var created = System.currentTimeMillis()
        var updated = created
        var viewed = 0L
        var favorite = false
        var trashed = false
        var icon: String? = null
        var cover = false
        var layout: String? = null
        var conflicts = 0
        /** Days on which the note was changed after the day it was made. */
        val edited = mutableSetOf<LocalDate>()
        var text: String
            get() = blocks.joinToString("\n") { it.text }
            set(value) { blocks.clear(); value.lines().filter { it.isNotBlank() }.forEach { blocks += Block(uuid(), it) } }
    }

    class Type(val id: String, val kind: String, val label: String, val icon: String = "", val light: String = "", val dark: String = "")

    val notes = linkedMapOf<String, Note>()
    val types = mutableListOf<Type>()
    /** The account's time zone as the page reports it; null is the device zone. */
    @Volatile var timeZone: String? = null
    /** The daily goal the heat levels are measured against. */
    var goal = WenguCount(3, 1)
    private const val WEEKS = 18

    internal fun reset() {
        notes.clear(); types.clear(); timeZone = null; goal = WenguCount(3, 1)
        NoteKinds.filters.forEach { (kind, label) -> type(kind, label) }
    }

    internal fun uuid() = UUID.randomUUID().toString()

    val zone: ZoneId get() = timeZone?.let { runCatching { ZoneId.of(it) }.getOrNull() } ?: ZoneId.systemDefault()

    fun today(): LocalDate = LocalDate.now(zone)

    fun type(kind: String, label: String, icon: String = ""): Type = Type(uuid(), kind, label, icon).also { types += it }

    /** Adds a note; its type is the first of its kind; [created] backdates it. */
    fun add(
        title: String, kind: String = "page", text: String = "", tags: List<String> = emptyList(),
        date: LocalDate? = null, favorite: Boolean = false, created: LocalDate? = null,
    ): Note {
        val note = Note(uuid(), title, kind, types.firstOrNull { it.kind == kind }?.id)
        note.text = text; note.date = date; note.favorite = favorite
        tags.forEach { note.tags += tag(it).id }
        created?.let { note.created = it.atTime(12, 0).atZone(zone).toInstant().toEpochMilli(); note.updated = note.created }
        notes[note.id] = note
        return note
    }

    /** The tag note of that title, made when missing. */
    fun tag(title: String): Note = live().firstOrNull { it.kind == "tag" && it.title == title } ?: add(title, "tag")

    fun daily(date: LocalDate): Note? = live().firstOrNull { it.kind == "daily" && it.date == date }

    fun live() = notes.values.filter { !it.trashed }

    private fun day(millis: Long): LocalDate = Instant.ofEpochMilli(millis).atZone(zone).toLocalDate()

    /** Records a change to [note] now. */
    fun touch(note: Note) {
        note.updated = System.currentTimeMillis()
        if (day(note.created) != day(note.updated)) note.edited += day(note.updated)
    }

    /** The note a page route shows: /o/<id>, /journal (today) or /journal/<date>. */
    internal fun resolve(route: String): Note? = when {
        route.startsWith("/o/") -> notes[route.removePrefix("/o/")]?.takeIf { !it.trashed }
        route == "/journal" -> daily(today())
        route.startsWith("/journal/") -> daily(LocalDate.parse(route.removePrefix("/journal/")))
        else -> throw IllegalArgumentException("route $route")
    }

    internal fun row(note: Note) = JSONObject().put("id", note.id).put("title", note.title)
        .put("className", types.firstOrNull { it.id == note.type }?.label.orEmpty()).put("icon", note.icon)
        .put("kind", note.kind).put("tags", JSONArray(note.tags.mapNotNull { notes[it]?.title }))
        .put("updatedAt", note.updated).apply {
            types.firstOrNull { it.id == note.type && it.icon.isNotEmpty() }?.let {
                put("typeIcon", it.icon).put("typeColor", JSONObject().put("light", it.light).put("dark", it.dark))
            }
        }

    internal fun rows(list: List<Note>) = JSONArray(list.map(::row))

    internal fun typeRow(type: Type) = JSONObject().put("id", type.id).put("kind", type.kind).put("label", type.label).apply {
        if (type.icon.isNotEmpty()) put("typeIcon", type.icon).put("typeColor", JSONObject().put("light", type.light).put("dark", type.dark))
    }

    internal fun notesList(args: JSONObject): JSONObject {
        val pool = live().filter {
            it.kind != "tag" && (!args.has("tagId") || args.getString("tagId") in it.tags) &&
                (!args.has("classId") || it.type == args.getString("classId")) &&
                (!args.has("kind") || it.kind == args.getString("kind"))
        }.let { list ->
            when (args.optString("sort")) {
                "created" -> list.sortedByDescending { it.created }
                "title" -> list.sortedBy { it.title }
                else -> list.sortedByDescending { it.updated }
            }
        }
        return JSONObject().put("total", pool.size)
            .put("rows", rows(pool.drop(args.optInt("offset")).take(args.optInt("limit", 50))))
    }

    internal fun tags() = JSONArray(live().filter { it.kind == "tag" }.sortedBy { it.title }.map { tag ->
        JSONObject().put("id", tag.id).put("title", tag.title).put("count", live().count { tag.id in it.tags })
    })

    internal fun recent(mode: String) = rows(live().filter { it.kind != "tag" }.let { list ->
        if (mode == "edited") list.sortedByDescending { it.updated } else list.filter { it.viewed > 0 }.sortedByDescending { it.viewed }
    }.take(50))

    internal fun search(args: JSONObject): JSONObject {
        val query = args.optString("query").trim()
        val scope = args.optString("scope", "all")
        val pool = live().filter { it.kind != "tag" && (!args.has("kind") || it.kind == args.getString("kind")) }
        val titles = if (scope == "content") emptyList() else pool.filter { it.title.contains(query, ignoreCase = true) }
        val blocks = if (scope == "title") emptyList() else
            pool.flatMap { note -> note.blocks.filter { it.text.contains(query, ignoreCase = true) }.map { note to it } }
        val objects = if (args.optString("sort") == "updated") titles.sortedByDescending { it.updated }
            else titles.sortedWith(compareBy<Note>({ when {
                it.title.equals(query, ignoreCase = true) -> 0
                it.title.startsWith(query, ignoreCase = true) -> 1
                else -> 2
            } }, { -it.updated }))
        val target = types.firstOrNull { it.kind == "page" } ?: types.firstOrNull()
        val create = if (query.isEmpty() || target == null || live().any { it.title.equals(query, ignoreCase = true) }) null
            else JSONObject().put("title", query).put("classId", target.id)
        return JSONObject().put("create", create).put("objects", rows(objects))
            .put("blocks", JSONArray(blocks.map { (note, block) -> row(note).put("objectId", note.id).put("id", block.id).put("text", block.text) }))
    }

    internal fun calendar(from: LocalDate, to: LocalDate) = JSONObject()
        .put("days", JSONArray(live().filter { it.kind == "daily" && it.blocks.isNotEmpty() && it.date!! in from..to }.map { it.date.toString() }.sorted()))
        .put("today", today().toString())

    internal fun week(date: LocalDate): String {
        val monday = date.minusDays(date.dayOfWeek.value - 1L)
        val sunday = monday.plusDays(6)
        return "第 ${date.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)} 周 · ${monday.monthValue}月${monday.dayOfMonth}日–${sunday.monthValue}月${sunday.dayOfMonth}日"
    }

    internal fun info(note: Note): JSONObject {
        val layout = if (note.kind == "page") "document" else "outline"
        return JSONObject().put("id", note.id).put("title", note.title).put("kind", note.kind).put("favorite", note.favorite)
            .put("date", note.date?.toString() ?: JSONObject.NULL).put("deleted", note.trashed)
            .put("hasIcon", note.icon != null).put("hasCover", note.cover).put("canTemplate", note.type != null)
            .put("canMerge", note.kind != "daily").put("canTidy", note.blocks.any { it.text != it.text.trim() })
            .put("defaultLayout", layout).put("ownLayout", note.layout ?: JSONObject.NULL).put("layout", note.layout ?: layout)
            .put("hasParts", note.kind == "page").put("updatedAt", note.updated)
            .put("wordCount", "${note.blocks.sumOf { block -> block.text.count { !it.isWhitespace() } }} 字")
    }

    internal fun markdown(note: Note) = JSONObject().put("title", note.title).put("markdown", note.text)

    internal fun createOptions(title: String): JSONObject {
        val existing = if (title.isEmpty()) null else live().firstOrNull { it.kind != "tag" && it.title.equals(title, ignoreCase = true) }
        return JSONObject().put("title", title).put("types", JSONArray(types.take(4).map(::typeRow)))
            .put("more", JSONArray(types.drop(4).map(::typeRow)))
            .put("existing", existing?.let { JSONObject().put("id", it.id).put("title", it.title) })
    }

    internal fun createNote(title: String, classId: String): JSONObject {
        if (title.isBlank()) return JSONObject().put("error", "标题不能为空")
        val type = types.firstOrNull { it.id == classId } ?: return JSONObject().put("error", "请选择笔记类型")
        return JSONObject().put("objectId", add(title.trim(), type.kind).also { it.type = type.id }.id)
    }

    private class Task(val title: String, val chips: List<Pair<String, String>>)

    private fun task(text: String): Task {
        val chips = mutableListOf<Pair<String, String>>()
        val words = text.trim().split(Regex("\\s+")).filter { word ->
            val date = when (word) {
                "今天" -> today(); "明天" -> today().plusDays(1); "后天" -> today().plusDays(2)
                else -> runCatching { LocalDate.parse(word) }.getOrNull()
            }
            when {
                date != null -> chips += "deadline" to "截止 ${date.monthValue}月${date.dayOfMonth}日"
                Regex("\\d{1,2}:\\d{2}").matches(word) -> chips += "time" to word
                word in listOf("每天", "每周", "每月") -> chips += "repeat" to word
                Regex("[!！][1-4]").matches(word) -> chips += "quadrant" to "第 ${word.last()} 象限"
                else -> return@filter true
            }
            false
        }
        return Task(words.joinToString(" "), chips)
    }

    internal fun taskPreview(text: String) = task(text).let { task ->
        JSONObject().put("title", task.title)
            .put("chips", JSONArray(task.chips.map { (kind, label) -> JSONObject().put("kind", kind).put("label", label) }))
    }

    internal fun createTask(text: String): JSONObject {
        val task = task(text)
        if (task.title.isBlank()) return JSONObject().put("error", "任务内容为空")
        live().firstOrNull { it.kind == "task" && it.title == task.title }?.let {
            return JSONObject().put("conflict", JSONObject().put("id", it.id).put("title", it.title))
        }
        return JSONObject().put("objectId", add(task.title, "task", text).id)
    }

    /** Appends [text] to today's journal page, made when missing. */
    internal fun capture(text: String): JSONObject {
        require(text.isNotBlank())
        val note = daily(today()) ?: add(today().toString(), "daily", date = today())
        text.lines().filter { it.isNotBlank() }.forEach { note.blocks += Block(uuid(), it) }
        touch(note)
        return JSONObject().put("objectId", note.id)
    }

    private fun count(date: LocalDate): WenguCount {
        val made = notes.values.filter { it.kind != "tag" }
        return WenguCount(made.count { date in it.edited }, made.count { day(it.created) == date })
    }

    private fun level(count: WenguCount) = when {
        count.iterated + count.created == 0 -> 0
        count.iterated >= goal.iterated && count.created >= goal.created -> 3
        count.iterated * 2 >= goal.iterated || count.created >= goal.created -> 2
        else -> 1
    }

    private fun json(count: WenguCount) = JSONObject().put("iterated", count.iterated).put("created", count.created)

    internal fun wengu(): JSONObject {
        val today = today()
        val start = today.minusDays(today.dayOfWeek.value - 1L).minusWeeks(WEEKS - 1L)
        val columns = (0 until WEEKS).map { week -> (0..6).map { start.plusWeeks(week.toLong()).plusDays(it.toLong()) } }
        val met = { date: LocalDate -> level(count(date)) == 3 }
        var streak = 0
        var day = if (met(today)) today else today.minusDays(1)
        while (met(day) && day >= start) { streak++; day = day.minusDays(1) }
        val week = columns.last().filter { it <= today }.map(::count)
        return JSONObject().put("date", today.toString()).put("goal", json(goal)).put("today", json(count(today)))
            .put("met", met(today)).put("streak", streak)
            .put("monthMet", (1..today.dayOfMonth).count { met(today.withDayOfMonth(it)) })
            .put("week", json(WenguCount(week.sumOf { it.iterated }, week.sumOf { it.created })))
            .put("columns", JSONArray(columns.map { days ->
                JSONArray(days.map { date ->
                    val count = count(date)
                    JSONObject().put("day", date.toString()).put("count", json(count)).put("level", level(count)).put("future", date > today)
                })
            }))
            .put("months", JSONArray(columns.mapIndexed { index, days ->
                (if (index == 0) days.first() else days.firstOrNull { it.dayOfMonth == 1 })?.let { YearMonth.from(it).toString() } ?: JSONObject.NULL
            }))
    }

    internal fun widgetHeat(): JSONObject {
        val today = today()
        val start = today.minusDays(today.dayOfWeek.value - 1L).minusWeeks(52)
        val levels = (0..ChronoUnit.DAYS.between(start, today)).joinToString("") { level(count(start.plusDays(it))).toString() }
        return JSONObject().put("date", today.toString()).put("start", start.toString()).put("levels", levels).put("timeZone", zone.id)
    }

    internal fun me() = JSONObject()
        .put("me", JSONObject().put("displayName", SignInService.displayName).put("email", SignInService.email).put("avatarUrl", SignInService.avatarUrl))
        .put("count", live().count { it.kind != "tag" })
}
