/*
 * Keeps the Compose-observable navigation state for a native shell around a note web view, and
 * turns user actions into named calls through the injected `call` function. Each call is made as a
 * method name plus a JSON body. Its callback applies the result only if the matching
 * NavigationRequests counter still holds the token taken when the call was sent. Panes (list,
 * search, tags, page) and tabs are switched through show, navigate and openDay, which reset the
 * shared flags before loading. The web view reports back through shown and webRoute, and those
 * reports finish an open that navigate or openDay started.
 */
package com.norbenor.os

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

internal class NativeNavigation(private val call: (String, JSONObject, (Result<Any?>) -> Unit) -> Unit) {
    /**
     * The pane that is showing. It is set only by show, navigate, openDay and back, so list
     * loading and page loading never both own the screen.
     */
    var pane by mutableStateOf(NativePane.PAGE); private set
    var tab by mutableStateOf(0); private set
    var rows by mutableStateOf<List<NativeRow>>(emptyList()); private set
    var busy by mutableStateOf(false); private set
    var failure by mutableStateOf<String?>(null); private set
    var notice by mutableStateOf<String?>(null); private set
    var opening by mutableStateOf(false); private set
    var query by mutableStateOf(""); private set
    var searchScope by mutableStateOf("all"); private set
    var recentMode by mutableStateOf("viewed"); private set
    var sort by mutableStateOf("updated"); private set
    /**
     * Server-side count of notes for the current list filter. It stays 0 for every pane except the
     * notes lists, where canMore compares it with rows.size.
     */
    var total by mutableStateOf(0); private set
    var dayNavigation by mutableStateOf(false); private set
    var day by mutableStateOf(ShellTimeZone.today()); private set
    var pageTitle by mutableStateOf("笔记"); private set
    var favorite by mutableStateOf(false); private set
    var favoriteBusy by mutableStateOf(false); private set
    /**
     * Id of the note the web view last reported through shown. target is the note being opened,
     * and opening stays true until the two agree.
     */
    var currentId by mutableStateOf<String?>(null); private set
    var tagTitle by mutableStateOf(""); private set
    var jumpVisible by mutableStateOf(false); private set
    var jumpBusy by mutableStateOf(false); private set
    var jumpRows by mutableStateOf<List<NativeRow>>(emptyList()); private set
    var jumpFailure by mutableStateOf<String?>(null); private set
    var settingsOpen by mutableStateOf(false); private set

    var notesType by mutableStateOf<NativeType?>(null); private set
    var notesKind by mutableStateOf<String?>(null); private set
    var searchKind by mutableStateOf<String?>(null); private set
    var searchSort by mutableStateOf("relevant"); private set
    var searchCreate by mutableStateOf<SearchCreate?>(null); private set
    var searchAnswered by mutableStateOf(false); private set
    /**
     * This is the only publicly writable field: selectTab raises it for the search tab, and the UI
     * is expected to lower it.
     */
    var wantsSearchFocus by mutableStateOf(false)
    var today by mutableStateOf(ShellTimeZone.today()); private set
    var written by mutableStateOf(emptySet<String>()); private set
    var weekLabel by mutableStateOf(""); private set
    var calendarExpanded by mutableStateOf(false); private set

    /**
     * A plain field rather than Compose state, so changing it does not recompose. changed() reads
     * it to decide whether sidebar data is refetched.
     */
    var sidebarVisible = false; private set
    var sidebarTypes by mutableStateOf<List<NativeType>>(emptyList()); private set
    var sidebarFavorites by mutableStateOf<List<NativeRow>>(emptyList()); private set
    var sidebarRecent by mutableStateOf<List<NativeRow>>(emptyList()); private set
    var sidebarRecentMode by mutableStateOf("viewed"); private set
    var sidebarWengu by mutableStateOf<NativeWengu?>(null); private set
    var account by mutableStateOf<NativeAccount?>(null); private set

    /**
     * Stack of earlier page routes used by back() while a page is shown. Every push is trimmed to
     * the last 50 entries.
     */
    private var history by mutableStateOf<List<String>>(emptyList())
    // Each counter invalidates responses of requests that were superseded.
    private val sidebar = NavigationRequests()
    private val calendar = NavigationRequests()
    private val jumps = NavigationRequests()
    private val lists = NavigationRequests()
    private val pages = NavigationRequests()
    private val info = NavigationRequests()
    private val actions = NavigationRequests()
    /**
     * tagId is sent only by the TAG_NOTES list request. target, currentRoute, restoring,
     * returnPane and pendingReveal track an open that is in progress and the pane that back()
     * returns to.
     */
    private var tagId: String? = null
    private var target: String? = null
    private var currentRoute: String? = null
    private var restoring = false
    private var returnPane: NativePane? = null
    /**
     * A (note id, block id) pair. It is revealed only after that note is the current one; see
     * revealPending.
     */
    private var pendingReveal: Pair<String, String>? = null
    /**
     * Settings, the secondary list panes, and a page reached from a list or from history can all
     * go back. NOTES and SEARCH are root panes and cannot.
     */
    val canBack get() = settingsOpen ||
        pane in listOf(NativePane.TAG_NOTES, NativePane.TAGS, NativePane.FAVORITES, NativePane.RECENT) ||
        (pane == NativePane.PAGE && (returnPane != null || history.isNotEmpty()))
    val journalHome get() = pane == NativePane.PAGE && tab == 0 && dayNavigation && !canBack
    /**
     * For example, with 50 rows loaded and total 120 this is true, and reload(more = true) asks
     * for offset 50, limit 50.
     */
    val canMore get() = pane in listOf(NativePane.NOTES, NativePane.TAG_NOTES) && rows.size < total
    val title get() = when (pane) {
        NativePane.PAGE -> pageTitle
        NativePane.NOTES -> notesType?.label ?: "笔记"
        NativePane.FAVORITES -> "收藏"; NativePane.RECENT -> "最近"
        NativePane.TAGS -> "标签"; NativePane.TAG_NOTES -> tagTitle
        NativePane.SEARCH -> "搜索"
    }

    /**
     * Runs only once per reset, because currentRoute is set on both paths. A valid last note is
     * marked as being restored on the notes tab without any "open" call. Otherwise the journal is
     * shown for today and the calendar strip is loaded.
     */
    fun initialized(lastNote: String?) {
        if (currentRoute != null) return
        val note = WebPolicy.noteRoute(lastNote)
        if (note != null) {
            currentRoute = note; tab = 1
            returnPane = NativePane.NOTES; restoring = true; return
        }
        currentRoute = "/journal"; tab = 0; dayNavigation = true
        pageTitle = "今天"; loadCalendar()
    }

    fun timeZoneChanged() {
        val date = ShellTimeZone.today()
        // A viewed day equal to the old today follows the date change. Any other day the user
        // picked stays as it is.
        if (day == today) day = date
        today = date
    }

    /**
     * Bumps every request counter first, so that no callback still in flight can write into the
     * cleared state.
     */
    fun reset() {
        closeJump(); lists.next(); pages.next(); info.next(); actions.next()
        sidebar.next(); calendar.next()
        pendingReveal = null
        settingsOpen = false
        notesType = null; notesKind = null; searchKind = null
        searchSort = "relevant"; searchAnswered = false; wantsSearchFocus = false
        written = emptySet(); weekLabel = ""
        calendarExpanded = false; today = ShellTimeZone.today()
        sidebarVisible = false; sidebarTypes = emptyList()
        sidebarFavorites = emptyList(); sidebarRecent = emptyList()
        sidebarRecentMode = "viewed"; sidebarWengu = null; account = null
        pane = NativePane.PAGE; tab = 0; rows = emptyList(); searchCreate = null
        busy = false; opening = false; query = ""; failure = null; notice = null
        currentId = null; target = null; currentRoute = null; returnPane = null
        history = emptyList(); dayNavigation = false; pageTitle = "笔记"
        favorite = false; favoriteBusy = false; restoring = false
        tagId = null; tagTitle = ""; total = 0
        searchScope = "all"; recentMode = "viewed"; sort = "updated"
        day = ShellTimeZone.today()
    }

    /**
     * Drops in-flight responses and clears the busy flags, but keeps the loaded content. This
     * differs from reset.
     */
    fun suspended() {
        closeJump(); lists.next(); pages.next(); info.next(); actions.next()
        sidebar.next(); calendar.next()
        pendingReveal = null; busy = false; opening = false; favoriteBusy = false
    }

    fun selectTab(value: Int) {
        restoring = false; tab = value
        when (value) {
            0 -> openDay(ShellTimeZone.today())
            1 -> { notesType = null; show(NativePane.NOTES) }
            else -> { wantsSearchFocus = true; show(NativePane.SEARCH) }
        }
    }

    /**
     * Switching panes discards history and returnPane. PAGE is not reloaded here, because pages
     * are loaded by navigate or openDay.
     */
    fun show(next: NativePane) {
        restoring = false
        closeJump(); lists.next(); pages.next(); info.next()
        pendingReveal = null
        opening = false; failure = null; pane = next; rows = emptyList(); searchCreate = null
        total = 0; returnPane = null; history = emptyList()
        if (next != NativePane.PAGE) reload()
    }

    fun openSettings() { settingsOpen = true; loadSidebar() }
    fun clearNotice() { notice = null }
    /**
     * Only clears results, and the lists bump makes any pending search response stale. A new
     * search happens only when reload() is called.
     */
    fun updateQuery(text: String) {
        query = text
        clearSearchResults()
    }
    fun setScope(value: String) {
        searchScope = value
        clearSearchResults()
    }
    fun setSearchFilter(scope: String, kind: String?, order: String) {
        searchScope = scope; searchKind = kind; searchSort = order
        clearSearchResults()
    }

    private fun clearSearchResults() {
        lists.next(); busy = false; rows = emptyList(); failure = null; searchAnswered = false; searchCreate = null
    }
    fun showType(type: NativeType) { notesType = type; notesKind = null; tab = 1; show(NativePane.NOTES) }
    /**
     * Picking a kind clears the type filter, because reload sends kind only when no type is set.
     * Outside NOTES the filter is only stored.
     */
    fun filterNotes(kind: String?) {
        notesKind = kind; notesType = null
        if (pane == NativePane.NOTES) reload()
    }
    fun updateSort(value: String) { sort = value; reload() }
    fun setRecent(value: String) { recentMode = value; reload() }
    fun openTag(row: NativeRow) { tagId = row.id; tagTitle = row.title; show(NativePane.TAG_NOTES) }

    /**
     * On PAGE this only refreshes page info. Every list request bumps lists, so only the latest
     * response is applied.
     */
    fun reload(more: Boolean = false) {
        if (pane == NativePane.PAGE) { loadInfo(); return }
        val expectation = lists.next(); busy = true; failure = null
        val method: String
        val body = JSONObject()
        when (pane) {
            NativePane.NOTES, NativePane.TAG_NOTES -> {
                method = "notes"
                // A fresh load asks for at least the rows already shown. With 73 rows, reload()
                // asks for offset 0, limit 73, while reload(true) asks for offset 73, limit 50.
                body.put("offset", if (more) rows.size else 0)
                    .put("limit", if (more) 50 else maxOf(rows.size, 50))
                    .put("sort", sort)
                tagId?.takeIf { pane == NativePane.TAG_NOTES }
                    ?.let { body.put("tagId", it) }
                if (pane == NativePane.NOTES) {
                    val type = notesType
                    // JSONObject.put returns the object itself, so the test is true only when type
                    // is null. kind is therefore sent only without a class filter.
                    if (type == null || body.put("classId", type.id) == null) {
                        notesKind?.let { body.put("kind", it) }
                    }
                }
            }
            NativePane.TAGS -> method = "tags"
            NativePane.FAVORITES -> method = "favorites"
            NativePane.RECENT -> {
                method = "recent"
                body.put("mode", recentMode)
            }
            // With a blank query, the search pane shows recently viewed notes instead of results;
            // see the take(10) below.
            NativePane.SEARCH -> if (query.isBlank()) {
                method = "recent"
                body.put("mode", "viewed")
            } else {
                method = "search"
                body.put("query", query.trim()).put("scope", searchScope)
                    .put("sort", searchSort)
                searchKind?.let { body.put("kind", it) }
            }
            // Never reached, because PAGE returns early above. The branch only makes the when
            // exhaustive so that method is assigned.
            NativePane.PAGE -> method = ""
        }
        call(method, body) { result ->
            if (!lists.current(expectation)) return@call
            busy = false; searchAnswered = true
            result.onSuccess { value ->
                runCatching {
                    val loaded = when (method) {
                        "notes" -> (value as? JSONObject ?: throw IllegalArgumentException("list")).let {
                            total = it.optInt("total")
                            it.optJSONArray("rows").rows()
                        }
                        "tags" -> (value as? JSONArray).rows(tags = true)
                        "search" -> (value as? JSONObject ?: throw IllegalArgumentException("search")).let { search ->
                            searchCreate = SearchCreate.of(search.optJSONObject("create"))
                            search.optJSONArray("objects").rows() +
                                search.optJSONArray("blocks").rows(blocks = true)
                        }
                        "recent" -> (value as? JSONArray).rows().let {
                            // Only the search pane's blank-query view is capped at 10 recent rows.
                            // The RECENT pane keeps them all.
                            if (pane == NativePane.SEARCH) it.take(10) else it
                        }
                        else -> (value as? JSONArray).rows()
                    }
                    val merged = if (more) rows + loaded else loaded
                    // Keys are "note:" or "block:" plus an id, so overlapping pages and repeated
                    // hits drop out and the first occurrence wins.
                    rows = merged.distinctBy { it.key }
                }.onFailure { failure = "列表结果不可用，请重试" }
            }.onFailure { failure = "暂时无法读取，请重试" }
        }
    }

    /**
     * Opening from a list remembers that list pane for back(). Opening from another page (a block
     * hit) starts with an empty history and no return pane.
     */
    fun open(row: NativeRow) {
        val route = WebPolicy.noteRoute(row.id) ?: return
        returnPane = if (pane == NativePane.PAGE) null else pane; history = emptyList()
        navigate(route, row.id, row.title, row.blockId)
    }

    fun openCreated(id: String, title: String) {
        val route = WebPolicy.noteRoute(id) ?: return
        if (pane == NativePane.PAGE) {
            if (id == currentId) return
            // Created from within a page: the current route is pushed so that back() returns to
            // it, unless the new note is already shown.
            currentRoute?.takeIf { it != route }?.let { history = (history + it).takeLast(50) }
        } else {
            returnPane = pane
            history = emptyList()
        }
        navigate(route, id, title)
    }

    /**
     * Sidebar opens always behave as if started from the notes tab, whatever pane was showing.
     */
    fun openFromSidebar(row: NativeRow) {
        val route = WebPolicy.noteRoute(row.id) ?: return
        tab = 1; notesType = null; returnPane = NativePane.NOTES; history = emptyList()
        navigate(route, row.id, row.title)
    }

    fun closeJump() {
        jumps.next(); jumpVisible = false; jumpBusy = false
        jumpRows = emptyList(); jumpFailure = null
    }

    /**
     * Only offered on a settled page. noteId guards against the page changing before the recent
     * list arrives.
     */
    fun showJump() {
        if (pane != NativePane.PAGE || currentId == null || opening) return
        jumpVisible = true; jumpBusy = true; jumpRows = emptyList(); jumpFailure = null
        val expectation = jumps.next(); val noteId = currentId
        call("recent", JSONObject().put("mode", "viewed")) { result ->
            if (!jumps.current(expectation) || !jumpVisible || currentId != noteId) return@call
            jumpBusy = false
            result.onSuccess { value ->
                if (value !is JSONArray) { jumpFailure = "最近笔记暂时无法读取，请重试"; return@onSuccess }
                // Drops the current note and duplicates, then keeps at most 8 candidates.
                jumpRows = value.rows().filter { it.id != noteId }
                    .distinctBy { it.id }.take(8)
            }.onFailure { jumpFailure = "最近笔记暂时无法读取，请重试" }
        }
    }

    /**
     * Accepts only rows from the list the jump sheet is showing. Picking the current note just
     * closes the sheet.
     */
    fun jumpTo(row: NativeRow) {
        if (!jumpVisible || opening || pane != NativePane.PAGE ||
            jumpRows.none { it.id == row.id }) return
        val route = WebPolicy.noteRoute(row.id) ?: return
        if (row.id == currentId) { closeJump(); return }
        currentRoute?.takeIf { it != route }?.let { history = (history + it).takeLast(50) }
        navigate(route, row.id, row.title)
    }

    /**
     * Central page-open path. It invalidates list, info and jump requests, switches to PAGE and
     * sends "open". Finishing the open is shared with shown(), which clears opening when the web
     * view reports the target id.
     */
    private fun navigate(
        route: String,
        id: String?,
        title: String,
        block: String? = null,
    ) {
        restoring = false
        closeJump(); info.next(); lists.next(); busy = false; pane = NativePane.PAGE
        failure = null; pageTitle = title; dayNavigation = route.startsWith("/journal")
        // A reveal is queued only when both a note id and a block id are present.
        pendingReveal = id?.let { noteId -> block?.let { noteId to it } }
        // Reopening the note that is already current does not enter the opening state, so loadInfo
        // can run at once.
        target = id; opening = id != null && id != currentId
        currentRoute = route
        val expectation = pages.next()
        call("open", JSONObject().put("route", route)) { result ->
            if (!pages.current(expectation)) return@call
            if (result.isFailure) { opening = false; failure = "打开失败，请返回列表后重试" }
            result.onSuccess {
                // If shown() has already reported this id, the open is complete here. Otherwise
                // shown() will finish it later.
                if (currentId == id) opening = false
                if (!opening) { revealPending(); loadInfo() }
            }
        }
    }

    /**
     * Opens a journal day by date. The server answers with the note id for that day, or with none
     * if no entry exists.
     */
    fun openDay(date: LocalDate) {
        restoring = false
        closeJump(); lists.next(); pages.next(); info.next(); busy = false
        history = emptyList(); returnPane = null; dayNavigation = true; target = null
        pendingReveal = null
        // The title shows the ISO date until pageInfo supplies a real title.
        day = date; tab = 0; pane = NativePane.PAGE; opening = true
        pageTitle = date.toString(); failure = null
        loadCalendar()
        currentRoute = "/journal/" + date
        val expectation = pages.next()
        call("openDay", JSONObject().put("date", date.toString())) { result ->
            if (!pages.current(expectation)) return@call
            if (result.isFailure) { opening = false; failure = "日记打开失败，请重试" }
            result.onSuccess {
                // The literal text "null" is filtered along with blank values, so a missing entry
                // takes the no-note branch.
                val id = (it as? JSONObject)?.optString("objectId")
                    ?.takeIf { value -> value != "null" && value.isNotBlank() }
                if (id != null) {
                    currentRoute = "/o/" + id; target = id
                    opening = id != currentId
                    if (!opening) loadInfo()
                } else { currentId = null; favorite = false; opening = false }
            }
        }
    }

    /**
     * Web view report that a note is displayed. Ids that WebPolicy.noteRoute rejects are ignored.
     */
    fun shown(id: String) {
        WebPolicy.noteRoute(id) ?: return
        // While a specific target is opening, reports for other notes (for example the previous
        // page) are ignored.
        if (opening && target != null && id != target) return
        if (currentId != id) closeJump()
        currentId = id
        if (target == id) opening = false
        // A note shown before initialized() chose a route is treated like a restored note on the
        // notes tab.
        if (currentRoute == null) { currentRoute = "/o/" + id; tab = 1; returnPane = NativePane.NOTES }
        revealPending()
        loadInfo()
    }

    /**
     * Sends "reveal" at most once per queued pair, and only once the matching note is current.
     */
    private fun revealPending() {
        val pending = pendingReveal ?: return
        if (pending.first != currentId) return
        pendingReveal = null
        call("reveal", JSONObject().put("blockId", pending.second)) { }
    }

    /**
     * Route changes made inside the web view. The old route is pushed onto history, and "/o/"
     * routes start an open that shown() completes.
     */
    fun webRoute(route: String) {
        if (!NavigationRoutes.safe(route) || pane != NativePane.PAGE) return
        closeJump(); pages.next(); info.next(); pendingReveal = null
        currentRoute?.takeIf { it != route }?.let { history = (history + it).takeLast(50) }
        currentRoute = route; dayNavigation = false
        if (route.startsWith("/o/")) {
            target = route.removePrefix("/o/"); opening = target != currentId
        }
    }
    /**
     * Order of precedence: settings, then tag notes to tags, then secondary list panes to NOTES,
     * then page history, then returnPane.
     */
    fun back() {
        if (settingsOpen) { settingsOpen = false; return }
        if (pane == NativePane.TAG_NOTES) { show(NativePane.TAGS); return }
        if (pane in listOf(NativePane.TAGS, NativePane.FAVORITES, NativePane.RECENT)) {
            show(NativePane.NOTES); return
        }
        if (pane != NativePane.PAGE) return
        if (history.isNotEmpty()) {
            val route = history.last(); history = history.dropLast(1)
            // A popped "/o/" route reopens that note id. Other routes open without an id, so
            // opening stays false. The generic title lasts until pageInfo answers.
            navigate(
                route,
                route.removePrefix("/o/")
                    .takeIf { route.startsWith("/o/") },
                "笔记",
            )
            return
        }
        // Bumping pages drops any open still in flight before the list pane is reloaded.
        returnPane?.let { pane = it; returnPane = null; opening = false; pages.next(); reload() }
    }
    /**
     * Ends a stalled open with an error instead of waiting forever for shown().
     */
    fun openingTimedOut() { if (opening) { opening = false; failure = "笔记仍未就绪，请返回后重试" } }
    /**
     * Refresh after a data change. A list that is already loading is left alone rather than
     * started again.
     */
    fun changed() {
        if (sidebarVisible || settingsOpen) loadSidebar()
        if (dayNavigation) loadCalendar()
        if (pane == NativePane.PAGE) loadInfo()
        else if (!busy) reload()
    }

    fun toggleCalendar() { calendarExpanded = !calendarExpanded; loadCalendar() }

    /**
     * Fetches the written days for the visible week or month, plus a week label. Both share one
     * calendar token.
     */
    private fun loadCalendar() {
        val days = if (calendarExpanded) CalendarGrid.month(day) else CalendarGrid.week(day)
        val expectation = calendar.next(); val sentDay = day
        call("calendar", JSONObject()
            .put("from", days.first().date.toString())
            .put("to", days.last().date.toString())) { result ->
            if (!calendar.current(expectation)) return@call
            (result.getOrNull() as? JSONObject)?.let { value ->
                val values = value.optJSONArray("days")
                // written holds the date strings exactly as the server returns them. An absent
                // "days" array gives an empty set.
                written = (0 until (values?.length() ?: 0))
                    .map { values!!.optString(it) }.toSet()
                // A server "today" that cannot be parsed leaves the local today unchanged.
                runCatching { LocalDate.parse(value.optString("today")) }
                    .getOrNull()?.let { today = it }
            }
        }
        // The label is also dropped if day changed after the request was sent.
        call("week", JSONObject().put("date", day.toString())) { result ->
            if (calendar.current(expectation) && sentDay == day) {
                (result.getOrNull() as? String)?.let { weekLabel = it }
            }
        }
    }

    fun sidebarShown(visible: Boolean) {
        sidebarVisible = visible
        if (visible) loadSidebar()
    }
    fun setSidebarRecent(mode: String) { sidebarRecentMode = mode; loadSidebar() }

    /**
     * Five independent calls share one sidebar token, and each applies its own result. A failed
     * call keeps that section's previous value.
     */
    private fun loadSidebar() {
        val expectation = sidebar.next(); val mode = sidebarRecentMode
        call("types", JSONObject()) { result ->
            if (!sidebar.current(expectation)) return@call
            val values = result.getOrNull() as? JSONArray ?: return@call
            sidebarTypes = buildList {
                for (index in 0 until values.length()) {
                    val value = values.optJSONObject(index) ?: continue
                    NativeType(
                        id = value.optString("id"),
                        kind = value.optString("kind"),
                        label = value.optString("label"),
                        count = value.optInt("count"),
                        look = TypeLook.of(value),
                    ).takeIf { it.id.isNotBlank() }?.let { add(it) }
                }
            }
        }
        call("wengu", JSONObject()) { result ->
            if (sidebar.current(expectation)) {
                (result.getOrNull() as? JSONObject)?.let { sidebarWengu = NativeWengu.of(it) }
            }
        }
        call("favorites", JSONObject()) { result ->
            if (sidebar.current(expectation)) (result.getOrNull() as? JSONArray)?.let { sidebarFavorites = it.rows() }
        }
        // mode was captured when the call was sent, so a response for an older recent mode is
        // discarded.
        call("recent", JSONObject().put("mode", mode)) { result ->
            if (sidebar.current(expectation) && mode == sidebarRecentMode) {
                (result.getOrNull() as? JSONArray)?.let { sidebarRecent = it.rows() }
            }
        }
        call("me", JSONObject()) { result ->
            if (!sidebar.current(expectation)) return@call
            (result.getOrNull() as? JSONObject)?.let { value ->
                val profile = value.optJSONObject("me")
                // Missing or "null" profile fields become empty strings.
                val name = profile?.optString("displayName")?.takeIf { it != "null" }.orEmpty()
                val email = profile?.optString("email")?.takeIf { it != "null" }.orEmpty()
                val count = value.optInt("count")
                val avatar = NativeAccount.avatarUrl(profile?.optString("avatarUrl"))
                account = NativeAccount(name, email, count, avatar)
            }
        }
    }

    /**
     * Runs only on PAGE with a current note, and not while a different target is opening. The
     * callback repeats these checks, because any of them can change while the call is in flight.
     */
    private fun loadInfo() {
        val noteId = currentId ?: return
        if (pane != NativePane.PAGE || opening && target != noteId) return
        val expectation = info.next()
        call("pageInfo", JSONObject().put("id", noteId)) { result ->
            if (!info.current(expectation) || currentId != noteId || pane != NativePane.PAGE ||
                opening && target != noteId) return@call
            (result.getOrNull() as? JSONObject)?.let { value ->
                if (value.has("title")) pageTitle = value.optString("title", "笔记")
                favorite = value.optBoolean("favorite")
                val initialJournalDay = runCatching {
                    LocalDate.parse(value.optString("date"))
                }.getOrNull()
                // A restored last note that turns out to be a journal day switches back to the journal tab.
                val wasRestoring = restoring && initialJournalDay != null
                dayNavigation = initialJournalDay != null
                restoring = false
                if (wasRestoring) {
                    tab = 0; returnPane = null
                }
                // The calendar reloads only when the page's journal date moves the viewed day, or
                // when a restore switched to the journal tab.
                if (initialJournalDay != null && (initialJournalDay != day || wasRestoring)) {
                    day = initialJournalDay
                    loadCalendar()
                }
            }
        }
    }

    /**
     * One toggle at a time, and never during an open. A response for a note that is no longer
     * current only clears the busy flag.
     */
    fun toggleFavorite() {
        val noteId = currentId ?: return
        if (favoriteBusy || opening) return
        favoriteBusy = true; notice = null
        val expectation = actions.next()
        call("toggleFavorite", JSONObject().put("id", noteId)) { result ->
            if (!actions.current(expectation)) return@call
            favoriteBusy = false
            if (noteId != currentId) return@call
            // Any result other than Boolean true leaves the note marked as not favorite.
            result.onSuccess { favorite = it == true }
            result.onFailure { notice = "收藏操作失败，请重试" }
        }
    }

    /**
     * Converts a server list into rows, skipping entries whose id WebPolicy.noteRoute rejects. For
     * block hits, id comes from "objectId", the block id from "id", and subtitle from "text". Tags
     * show a note count as subtitle.
     */
    private fun JSONArray?.rows(tags: Boolean = false, blocks: Boolean = false) =
        buildList {
            for (index in 0 until (this@rows?.length() ?: 0)) {
                val value = this@rows?.optJSONObject(index) ?: continue
                val openedId = value.optString(if (blocks) "objectId" else "id")
                if (WebPolicy.noteRoute(openedId) == null) continue
                val blockId = if (blocks) value.optString("id").takeIf {
                    WebPolicy.noteRoute(it) != null
                } else null
                add(
                    NativeRow(
                        key = if (blocks) "block:${value.optString("id")}" else "note:$openedId",
                        id = openedId,
                        title = value.optString("title").takeIf { it.isNotBlank() } ?: "未命名",
                        detail = if (tags) {
                            // For example, a tag with count 3 gets a subtitle of "3" followed by
                            // the note-count suffix.
                            value.optInt("count").toString() + " 篇笔记"
                        } else {
                            value.optString(if (blocks) "text" else "className")
                        },
                        blockId = blockId,
                        icon = value.optString("icon").takeIf { it != "null" }.orEmpty(),
                        kind = value.optString("kind"),
                        tag = value.optJSONArray("tags")?.optString(0).orEmpty(),
                        updatedAt = value.optLong("updatedAt"),
                        maturity = value.takeIf { !it.isNull("maturity") }
                            ?.optInt("maturity"),
                        look = TypeLook.of(value),
                    )
                )
            }
        }
}
