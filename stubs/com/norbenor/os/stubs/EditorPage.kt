/*
 * Stand-in for the web editor page (the separate web program the shell shows) and for the
 * renderer's page loading. A load runs as in a WebView: onPageStarted, shouldInterceptRequest for
 * the main frame (a null answer goes to the network: the sign-in stand-in or no host), then
 * onPageFinished; a 200 app document boots the page, which posts msg gate (no session of the
 * sign-in stand-in in its profile) or ready, timeZone, sync and shown. Scripts the shell evaluates
 * get the answer a loaded page gives: a ShellBridge request is answered through window.candoAndroid
 * as {type:'reply', id, ok, value} from EditorNotes; the native-a1 functions exist only when their
 * document-start scripts are registered. The public calls let a run do what a user does inside the
 * page (select, type, open a block menu, download, tap a link, …). Everything runs on the main
 * looper, so a test idles it.
 */
package com.norbenor.os.stubs

import android.content.res.Configuration
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.RenderProcessGoneDetail
import android.webkit.ValueCallback
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import com.norbenor.os.NavigationRoutes
import com.norbenor.os.WebPolicy
import java.net.URI
import java.time.LocalDate
import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

object EditorPage {
    /** One document in a WebView; a new load or a renderer end makes it dead. */
    class Page internal constructor(val view: WebView, val url: String) {
        var alive = true; internal set
        var loaded = false; internal set
        var booted = false; internal set
        /** Signed in: window.candoShell answers. */
        var ready = false; internal set
        /** The note shown. */
        var current: String? = null; internal set
        var editing = false; internal set
        var formatOpen = false; internal set
        val marks = linkedSetOf<String>()
        var link = ""; internal set
        /** The block whose menu is open. */
        var block: String? = null; internal set
        var overlay: String? = null; internal set
        var reading = false; internal set
        var revealed: String? = null; internal set
        var upgradeState: String? = null; internal set
        /** Editing actions the page carried out, as "keyboard:x", "format:x", "block:x". */
        val actions = mutableListOf<String>()
        /** Messages the shell posted back through the reply proxy. */
        val replies = mutableListOf<String>()
        internal var transfer: Transfer? = null
        internal var dirty = false
        val origin get() = originOf(url)
    }

    internal class Transfer(val id: String, val bytes: ByteArray, var seq: Int = 0, var ended: Boolean = false)

    private val COLORS = listOf("default" to "默认", "red" to "红色", "orange" to "橙色", "green" to "绿色", "blue" to "蓝色", "purple" to "紫色")
    private val KINDS = listOf("paragraph" to "正文", "heading1" to "标题 1", "heading2" to "标题 2", "heading3" to "标题 3", "quote" to "引用", "code" to "代码块")
    private val MARKS = setOf("bold", "italic", "strike", "underline", "code")

    private fun main() = Handler(Looper.getMainLooper())

    internal fun later(page: Page, work: () -> Unit) { main().post { if (page.alive) work() } }

    fun originOf(url: String): String = runCatching { URI(url) }.getOrNull()
        ?.takeIf { it.scheme != null && it.host != null }
        ?.let { "${it.scheme}://${it.host}" + if (it.port == -1) "" else ":${it.port}" } ?: "null"

    private fun message(type: String) = JSONObject().put("type", type)

    private fun shadow(view: WebView) = ShadowEditorWebView.of(view)

    private fun client(view: WebView) = shadow(view).webViewClient ?: WebViewClient()

    private fun allowed(origins: Set<String>, origin: String) = origins.any { it == "*" || it.trimEnd('/') == origin }

    /** True when a document-start script registered for the page's origin contains [code]. */
    private fun scripted(page: Page, code: String) =
        shadow(page.view).scripts.any { allowed(it.origins, page.origin) && it.script.contains(code) }

    private fun listener(page: Page) =
        shadow(page.view).listeners.firstOrNull { it.name == "candoAndroid" && allowed(it.origins, page.origin) }

    /** The page of [view], or null before its first load. */
    fun page(view: WebView): Page? = shadow(view).page

    /** What the page shows, a line each: the open note's title and text. */
    fun visibleText(view: WebView): List<String> =
        page(view)?.takeIf { it.ready }?.current?.let { EditorNotes.notes[it] }?.let { listOf(it.title) + it.text.lines() }.orEmpty()

    /** The app's editor WebView: the live one in the business profile. */
    fun business(): WebView? = synchronized(WebProfiles) {
        WebProfiles.views.entries.firstOrNull { it.value == WebPolicy.BUSINESS_PROFILE }?.key
    }

    internal fun load(view: WebView, url: String) {
        if (shadow(view).destroyed) return
        shadow(view).page?.alive = false
        val page = Page(view, url)
        shadow(view).page = page
        later(page) { open(page) }
    }

    private fun open(page: Page) {
        val view = page.view
        val client = client(view)
        client.onPageStarted(view, page.url, null)
        val request = PageRequest(page.url, main = true)
        val blank = page.url.startsWith("about:")
        val response = if (blank || !page.alive) null else client.shouldInterceptRequest(view, request)
        if (!page.alive) return
        page.loaded = true
        when {
            blank -> Unit
            response == null && SignInService.serves(page.url) -> SignInService.shown(page)
            response == null -> client.onReceivedError(view, request, PageError(WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED"))
            // Any status other than 200 reports onReceivedHttpError here, so a 201 or 204 counts
            // as an error. WebView reports error statuses of 400 and up there.
            response.statusCode != 200 -> { response.data?.close(); client.onReceivedHttpError(view, request, response) }
            else -> { response.data?.use { it.readBytes() }; if (WebPolicy.app(page.url)) later(page) { boot(page) } }
        }
        client.onPageFinished(view, page.url)
    }

    /** A navigation the page starts (link, redirect): the client may take it over first. */
    internal fun navigate(view: WebView, url: String, gesture: Boolean, redirect: Boolean = false) {
        if (client(view).shouldOverrideUrlLoading(view, PageRequest(url, main = true, gesture = gesture, redirect = redirect))) return
        shadow(view).pushEntryToHistory(url)
        load(view, url)
    }

    private fun boot(page: Page) {
        page.booted = true
        val token = WebProfiles.of(page.view).cookies.value(page.url, SignInService.COOKIE)
        if (SignInService.account(token) == null) { post(page, message("gate").put("gate", "login")); return }
        page.ready = true
        post(page, message("ready"))
        post(page, message("timeZone").put("zone", EditorNotes.timeZone ?: JSONObject.NULL))
        post(page, sync())
        runCatching { show(page, URI(page.url).rawFragment ?: "/journal") }
    }

    private fun sync() = message("sync").put("summary", JSONObject().put("kind", "synced").put("pending", 0)
        .put("rejected", 0).put("lastSyncedAt", System.currentTimeMillis()))

    /** Shows the note of [route] as the page's router does; returns its id, or null for an empty journal day. */
    private fun show(page: Page, route: String): String? {
        val note = EditorNotes.resolve(route)
        page.current = note?.id; page.block = null; page.formatOpen = false; page.marks.clear()
        shadow(page.view).pushEntryToHistory(page.url.substringBefore('#') + "#" + route)
        note ?: return null
        note.viewed = System.currentTimeMillis()
        post(page, message("shown").put("objectId", note.id))
        post(page, message("readingMode").put("on", page.reading))
        return note.id
    }

    /** Posts [message] from the page through window.candoAndroid; false when the page has no such object. */
    fun post(page: Page, message: JSONObject): Boolean {
        if (!page.alive || !page.loaded) return false
        val target = listener(page) ?: return false
        val proxy = object : JavaScriptReplyProxy() {
            // Replies are only recorded in page.replies here. A real JavaScriptReplyProxy delivers
            // them to the page script's listener.
            override fun postMessage(message: String) { page.replies += message }
            override fun postMessage(message: ByteArray) { page.replies += String(message) }
        }
        // isMainFrame is always true here, whichever frame posts. WebView reports the frame that
        // actually posted.
        later(page) { target.listener.onPostMessage(page.view, WebMessageCompat(message.toString()), Uri.parse(page.origin), true, proxy) }
        return true
    }

    internal fun evaluate(view: WebView, script: String, callback: ValueCallback<String>?) {
        val page = shadow(view).page
        if (page == null || !page.loaded) {
            if (!shadow(view).destroyed) main().post { callback?.onReceiveValue("null") }
            return
        }
        if (!page.alive) return
        // No JavaScript runs here. The script is matched by substring and answered with a fixed
        // result or with page state, and any unmatched script yields "null". WebView evaluates the
        // script and returns the JSON of its value.
        val result = when {
            script.contains("candoShell.call") -> { bridge(page, script); "null" }
            script.contains("candoAttachmentAck") -> { ack(page, script); "null" }
            script.contains("candoReportAppearance") -> {
                if (page.booted && scripted(page, "window.candoReportAppearance =")) post(page, appearance(page)); "null"
            }
            script.contains("dataset.candoBooted") -> page.booted.toString()
            script.contains("candoDismissOverlay") -> dismissOverlay(page)
            script.contains("candoUpgradeState") -> {
                if (page.ready) page.upgradeState = Regex("candoUpgradeState\\?\\.\\('([^']*)'\\)").find(script)?.groupValues?.get(1); "null"
            }
            script.contains("new Worker(") -> { worker(page, script); "null" }
            script.contains(".ProseMirror") -> { if (page.ready && page.current != null) edit(page, true); "null" }
            script.contains("dispatchEvent(new Event('resize'))") -> "true"
            else -> "null"
        }
        later(page) { callback?.onReceiveValue(result) }
    }

    private fun bridge(page: Page, script: String) {
        val quoted = Regex("JSON\\.parse\\((\"(?:[^\"\\\\]|\\\\.)*\")\\)").find(script)?.groupValues?.get(1) ?: return
        val request = JSONObject(JSONTokener(quoted).nextValue() as String)
        later(page) {
            val value = if (!page.ready) Result.failure(IllegalStateException("notReady"))
                else runCatching { call(page, request.getString("name"), request.optJSONObject("args") ?: JSONObject()) }
            val reply = message("reply").put("id", request.optString("id")).put("ok", value.isSuccess)
            value.onSuccess { reply.put("value", it ?: JSONObject.NULL) }
            post(page, reply)
            if (page.dirty) { page.dirty = false; post(page, message("changed")); post(page, sync()) }
        }
    }

    private fun note(args: JSONObject) = EditorNotes.notes[args.getString("id")]?.takeIf { !it.trashed }
        ?: throw IllegalArgumentException("note ${args.optString("id")}")

    private fun changed(page: Page, note: EditorNotes.Note) { EditorNotes.touch(note); page.dirty = true }

    /** window.candoShell.call(name, args) of the page. */
    private fun call(page: Page, name: String, args: JSONObject): Any? = when (name) {
        "notes" -> EditorNotes.notesList(args)
        "tags" -> EditorNotes.tags()
        "favorites" -> EditorNotes.rows(EditorNotes.live().filter { it.favorite }.sortedByDescending { it.updated })
        "recent" -> EditorNotes.recent(args.optString("mode"))
        "search" -> EditorNotes.search(args)
        "open" -> args.getString("route").let { route ->
            require(NavigationRoutes.safe(route))
            if (show(page, route) == null && route.startsWith("/o/")) throw IllegalArgumentException("note $route")
            null
        }
        "openDay" -> JSONObject().put("objectId", show(page, "/journal/" + LocalDate.parse(args.getString("date"))) ?: JSONObject.NULL)
        "reveal" -> { page.revealed = args.getString("blockId"); null }
        "calendar" -> EditorNotes.calendar(LocalDate.parse(args.getString("from")), LocalDate.parse(args.getString("to")))
        "week" -> EditorNotes.week(LocalDate.parse(args.getString("date")))
        "types" -> JSONArray(EditorNotes.types.map { type -> EditorNotes.typeRow(type).put("count", EditorNotes.live().count { it.type == type.id }) })
        "wengu" -> EditorNotes.wengu()
        "me" -> EditorNotes.me()
        "pageInfo" -> EditorNotes.notes[args.getString("id")]?.let(EditorNotes::info)
        "pageConflicts" -> note(args).conflicts
        "toggleFavorite" -> note(args).let { it.favorite = !it.favorite; page.dirty = true; it.favorite }
        "setReadingMode" -> { page.reading = args.getBoolean("on"); post(page, message("readingMode").put("on", page.reading)); null }
        "pageMarkdown" -> EditorNotes.markdown(note(args))
        "pageTrash" -> note(args).let {
            it.trashed = true; page.dirty = true
            if (page.current == it.id) page.current = null
            true
        }
        "pageIcon", "pageHistory", "pageTemplate", "pageMerge" -> { note(args); page.overlay = name; post(page, message("webOverlay").put("open", true)); null }
        "pageAddCover", "pageRemoveCover" -> note(args).let { it.cover = name == "pageAddCover"; changed(page, it); null }
        "pageLayout" -> note(args).let { it.layout = args.optString("layout").ifEmpty { null }; changed(page, it); null }
        "pageTidy" -> note(args).let { note ->
            note.blocks.forEach { it.text = it.text.trim() }; note.blocks.removeAll { it.text.isEmpty() }; changed(page, note); null
        }
        "pagePart" -> note(args).let { it.blocks += EditorNotes.Block(EditorNotes.uuid(), "## " + args.getString("part")); changed(page, it); null }
        "createOptions" -> EditorNotes.createOptions(args.optString("title").trim())
        "createNote" -> EditorNotes.createNote(args.optString("title"), args.optString("classId")).also { page.dirty = it.has("objectId") }
        "taskPreview" -> EditorNotes.taskPreview(args.optString("text"))
        "createTask" -> EditorNotes.createTask(args.optString("text")).also { page.dirty = it.has("objectId") }
        "capture" -> EditorNotes.capture(args.optString("text")).also { page.dirty = true }
        "keyboard" -> keyboard(page, args.getString("action"))
        "formatAction" -> format(page, args.getString("action"), args.optString("value"))
        "blockMenuAction" -> blockAction(page, args.getString("id"), args.getString("action"))
        "blockMenuClosed" -> { page.block = null; null }
        "saveNow" -> JSONObject().put("saved", true).put("pendingUploads", 0)
        "signOut" -> signOut(page)
        "setTheme" -> args.getString("mode").let {
            require(it in listOf("system", "light", "dark"))
            WebProfiles.of(page.view).storage.local.getOrPut(page.origin) { mutableMapOf() }["cando-theme"] = it; null
        }
        "widgetHeat" -> EditorNotes.widgetHeat()
        else -> throw IllegalArgumentException("unknown call $name")
    }

    private fun keyboard(page: Page, action: String): Any? {
        check(page.editing)
        if (action == "hide") { edit(page, false); return null }
        page.actions += "keyboard:$action"
        EditorNotes.notes[page.current]?.let { changed(page, it) }
        return null
    }

    private fun formatState(page: Page) = message("format").put("state", JSONObject()
        .put("open", page.formatOpen).put("active", JSONArray(page.marks)).put("link", page.link).put("canKind", page.current != null)
        .put("colorItems", JSONArray(COLORS.map { (key, title) -> JSONObject().put("title", title).put("action", "color:$key").put("checked", "color:$key" in page.marks) }))
        .put("kindItems", JSONArray(KINDS.map { (key, title) -> JSONObject().put("title", title).put("action", "kind:$key").put("checked", "kind:$key" in page.marks) })))

    private fun format(page: Page, action: String, value: String): Any? {
        check(page.formatOpen && page.current != null)
        when {
            action in MARKS -> if (!page.marks.remove(action)) page.marks += action
            action == "link" -> { page.link = value; if (value.isBlank()) page.marks.remove("link") else page.marks += "link" }
            action.contains(':') -> { page.marks.removeAll { it.startsWith(action.substringBefore(':') + ":") }; page.marks += action }
        }
        page.actions += "format:$action"
        EditorNotes.notes[page.current]?.let { changed(page, it) }
        post(page, formatState(page))
        return null
    }

    private fun blockAction(page: Page, id: String, action: String): Any? {
        val note = EditorNotes.notes[page.current] ?: throw IllegalStateException("no page")
        val index = note.blocks.indexOfFirst { it.id == id }
        check(page.block == id && index >= 0)
        when (action) {
            "delete" -> note.blocks.removeAt(index)
            "duplicate" -> note.blocks.add(index + 1, EditorNotes.Block(EditorNotes.uuid(), note.blocks[index].text))
        }
        page.actions += "block:$action"
        changed(page, note)
        return null
    }

    private fun signOut(page: Page): JSONObject {
        val cookies = WebProfiles.of(page.view).cookies
        cookies.value(page.url, SignInService.COOKIE)?.let(SignInService::revoke)
        cookies.set(page.url, "${SignInService.COOKIE}=; Path=/; Secure; HttpOnly; SameSite=Lax; Max-Age=0")
        page.ready = false
        return JSONObject().put("signedOut", true)
    }

    private fun appearance(page: Page): JSONObject {
        val mode = WebProfiles.of(page.view).storage.local[page.origin]?.get("cando-theme") ?: "system"
        val night = page.view.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        return message("appearance").put("mode", mode).put("dark", mode == "dark" || mode == "system" && night)
    }

    private fun dismissOverlay(page: Page): String {
        if (!page.booted || page.overlay == null) return "false"
        page.overlay = null
        post(page, message("webOverlay").put("open", false))
        return "true"
    }

    private fun edit(page: Page, on: Boolean) {
        if (page.editing == on) return
        page.editing = on
        if (!on) page.formatOpen = false
        post(page, message("editing").put("on", on))
    }

    /** Runs a dedicated worker of the page: the storage probe reads and writes its IndexedDB marker as its code names. */
    private fun worker(page: Page, script: String) {
        val path = Regex("new Worker\\('([^']+)'\\)").find(script)?.groupValues?.get(1) ?: return
        later(page) {
            val response = client(page.view).shouldInterceptRequest(page.view, PageRequest(URI(page.url).resolve(path).toString(), main = false))
            val code = response?.takeIf { it.statusCode == 200 }?.data?.use { String(it.readBytes()) }.orEmpty()
            val db = Regex("indexedDB\\.open\\('([^']+)'").find(code)?.groupValues?.get(1)
            val key = Regex("\\.get\\('([^']+)'\\)").find(code)?.groupValues?.get(1)
            val result = message("probe")
            if (db == null || key == null) result.put("ok", false) else {
                val records = WebProfiles.of(page.view).storage.indexed.getOrPut(page.origin) { mutableMapOf() }
                val restored = records["$db/$key"] != null
                if (!restored) records["$db/$key"] = java.time.Instant.now().toString()
                result.put("ok", true).put("restored", restored)
            }
            post(page, result)
        }
    }

    private fun ack(page: Page, script: String) {
        val match = Regex("candoAttachmentAck\\?\\.\\((\"(?:[^\"\\\\]|\\\\.)*\"),(-?\\d+),(true|false)\\)").find(script) ?: return
        val transfer = page.transfer ?: return
        if (JSONTokener(match.groupValues[1]).nextValue() != transfer.id || match.groupValues[2].toInt() != transfer.seq) return
        later(page) {
            if (match.groupValues[3] != "true" || transfer.ended) { page.transfer = null; return@later }
            transfer.seq++
            val at = (transfer.seq - 1) * 65536
            val next = message("attachment").put("id", transfer.id).put("seq", transfer.seq)
            if (at < transfer.bytes.size) next.put("op", "chunk")
                .put("data", Base64.getEncoder().encodeToString(transfer.bytes.copyOfRange(at, minOf(at + 65536, transfer.bytes.size))))
            else { next.put("op", "end"); transfer.ended = true }
            post(page, next)
        }
    }

    /** A page loaded with loadDataWithBaseURL: the profile probe page reads and writes the storage keys its script names and reports through document.title. */
    internal fun loadData(view: WebView, base: String, data: String) {
        shadow(view).page?.alive = false
        val page = Page(view, base)
        shadow(view).page = page
        later(page) {
            page.loaded = true; page.booted = true
            client(view).onPageStarted(view, base, null)
            client(view).onPageFinished(view, base)
            val phase = Regex("phase:(\\d+)").find(data)?.groupValues?.get(1) ?: return@later
            val key = Regex("localStorage\\.getItem\\('([^']+)'\\)").find(data)?.groupValues?.get(1) ?: return@later
            val db = Regex("indexedDB\\.open\\('([^']+)'").find(data)?.groupValues?.get(1) ?: return@later
            val record = db + "/" + (Regex("\\.get\\('([^']+)'\\)").find(data)?.groupValues?.get(1) ?: return@later)
            val cookie = Regex("startsWith\\('([^'=]+)='\\)").find(data)?.groupValues?.get(1)
            val write = Regex("const write = (null|\"(?:[^\"\\\\]|\\\\.)*\");").find(data)?.groupValues?.get(1)
                ?.let { JSONTokener(it).nextValue() as? String }
            val storage = WebProfiles.of(view).storage
            val local = storage.local.getOrPut(page.origin) { mutableMapOf() }
            val indexed = storage.indexed.getOrPut(page.origin) { mutableMapOf() }
            val title = JSONObject().put("phase", phase.toInt()).put("ok", true)
                .put("local", local[key] ?: JSONObject.NULL).put("indexed", indexed[record] ?: JSONObject.NULL)
                .put("noBridge", listener(page) == null)
                .put("cookieHidden", WebProfiles.of(view).cookies.script(base).none { it.startsWith("$cookie=") })
            if (write != null) { local[key] = write; indexed[record] = write }
            shadow(view).webChromeClient?.onReceivedTitle(view, "cando-probe:$title")
        }
    }

    internal fun rendererGone(view: WebView, crashed: Boolean) {
        shadow(view).page?.alive = false
        main().post {
            if (shadow(view).destroyed) return@post
            // The client's return value is ignored here. With a real WebView, returning false from
            // onRenderProcessGone ends the app process.
            client(view).onRenderProcessGone(view, object : RenderProcessGoneDetail() {
                override fun didCrash() = crashed
                // Fixed at RENDERER_PRIORITY_IMPORTANT here. WebView reports the priority the
                // renderer actually had when it ended.
                override fun rendererPriorityAtExit() = WebView.RENDERER_PRIORITY_IMPORTANT
            })
        }
    }

    // What a user does inside the page.

    /** Posts any message the page posts, e.g. {type:'outdated'}; false when the page cannot post. */
    fun post(view: WebView, message: JSONObject): Boolean = page(view)?.let { post(it, message) } ?: false

    /** The user puts the cursor into (or out of) the open note. */
    fun edit(view: WebView, on: Boolean) { page(view)?.takeIf { it.ready && it.current != null }?.let { edit(it, on) } }

    /** The user selects text in the note (or clears the selection): the page posts its format state. */
    fun select(view: WebView, selected: Boolean = true) {
        val page = page(view)?.takeIf { it.ready && it.current != null } ?: return
        edit(page, true)
        page.formatOpen = selected
        post(page, formatState(page))
    }

    /** The user opens the menu of a block of the shown note (its first block by default). */
    fun blockMenu(view: WebView, blockId: String? = null): Boolean {
        val page = page(view)?.takeIf { it.ready } ?: return false
        val note = EditorNotes.notes[page.current] ?: return false
        val block = note.blocks.firstOrNull { blockId == null || it.id == blockId } ?: return false
        page.block = block.id
        val items = JSONArray(listOf("复制块引用" to "copyRef", "复制块链接" to "copyLink", "复制一份" to "duplicate", "删除" to "delete")
            .map { (title, action) -> JSONObject().put("title", title).put("action", action).put("destructive", action == "delete") })
        return post(page, message("blockMenu").put("id", block.id).put("objectId", note.id).put("pane", "main").put("items", items))
    }

    /** The user downloads an attachment: download.js streams it to the shell in acked chunks. */
    fun download(view: WebView, name: String, bytes: ByteArray): Boolean {
        val page = page(view)?.takeIf { it.booted && scripted(it, "window.candoDownload =") } ?: return false
        if (page.transfer != null) return post(page, message("attachment").put("op", "busy"))
        val transfer = Transfer(UUID.randomUUID().toString(), bytes)
        page.transfer = transfer
        return post(page, message("attachment").put("op", "begin").put("id", transfer.id).put("seq", 0).put("size", bytes.size).put("name", name))
    }

    /** The user taps a link in the page: in-app routes open in the page, other origins go to navigation.js's externalLink or the WebView. */
    fun tapLink(view: WebView, href: String) {
        val page = page(view)?.takeIf { it.loaded && it.alive } ?: return
        val url = URI(page.url).resolve(href)
        later(page) {
            when {
                originOf(url.toString()) == page.origin && page.ready && NavigationRoutes.safe(url.rawPath.orEmpty()) -> follow(view, url.rawPath.orEmpty())
                originOf(url.toString()) != page.origin && scripted(page, "externalLink") ->
                    post(page, message("externalLink").put("url", url.toString()))
                else -> navigate(view, url.toString(), gesture = true)
            }
        }
    }

    /** The page moves to [route] on its own (a link inside a note): msg route, then shown. */
    fun follow(view: WebView, route: String): Boolean {
        val page = page(view)?.takeIf { it.ready } ?: return false
        post(page, message("route").put("route", route))
        return runCatching { show(page, route) }.isSuccess
    }

    /** The page learns that a newer editor is out (msg outdated). */
    fun outdated(view: WebView) = post(view, message("outdated"))

    /** The account's time zone changes; the page reports it (msg timeZone). */
    fun timeZone(view: WebView, zone: String?): Boolean {
        EditorNotes.timeZone = zone
        return post(view, message("timeZone").put("zone", zone ?: JSONObject.NULL))
    }

    /** The data changed (e.g. after a run edited EditorNotes): msg changed and sync. */
    fun changed(view: WebView): Boolean = post(view, message("changed")) && post(view, sync())

    /** The renderer crashes. */
    fun crash(view: WebView) = rendererGone(view, crashed = true)
}

internal class PageRequest(private val url: String, private val main: Boolean, private val gesture: Boolean = false, private val redirect: Boolean = false) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = main
    override fun isRedirect() = redirect
    override fun hasGesture() = gesture
    /**
     * Method and headers are fixed here: GET and none. WebView requests carry headers such as
     * User-Agent, and subresource requests may use other methods.
     */
    override fun getMethod() = "GET"
    override fun getRequestHeaders(): Map<String, String> = emptyMap()
}

internal class PageError(private val code: Int, private val text: String) : WebResourceError() {
    override fun getErrorCode() = code
    override fun getDescription(): CharSequence = text
}
