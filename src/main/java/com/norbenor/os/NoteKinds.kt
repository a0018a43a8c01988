/*
 * Maps note kinds and type looks to filter labels, drawable icons and colours. Lookups that take a
 * TypeLook use its icon name and its light and dark hex colours first. When a lookup cannot
 * resolve those values, it falls back to the fixed per-kind tables. The fallbacks for unknown
 * kinds differ: icons fall back to a draft drawable, while colours fall back to null.
 */
package com.norbenor.os

import androidx.compose.ui.graphics.Color

object NoteKinds {
    /**
     * Pairs of a kind key and its display label, kept in list order. Kinds such as tag, daily and
     * task are absent here, though icon and color handle them.
     */
    val filters = listOf(
        "concept" to "概念",
        "idea" to "Idea",
        "page" to "页面",
        "book" to "书",
        "movie" to "电影",
        "person" to "人物",
        "okr" to "OKR",
        "time" to "时间",
        "custom" to "自定义"
    )

    /**
     * Maps the icon names stored in a TypeLook to drawables. A name that is not a key here makes
     * icon(look, kind) fall back to the kind's icon.
     */
    val icons = mapOf(
        "lightbulb" to R.drawable.ms_lightbulb,
        "sparkles" to R.drawable.ms_auto_awesome,
        "calendar-days" to R.drawable.ms_calendar_month,
        "calendar-range" to R.drawable.ms_date_range,
        "layout-template" to R.drawable.ms_dashboard,
        "square-check" to R.drawable.ms_check_box,
        "hash" to R.drawable.ms_tag,
        "file" to R.drawable.ms_description,
        "book" to R.drawable.ms_menu_book,
        "bookmark" to R.drawable.ms_bookmark,
        "quote" to R.drawable.ms_format_quote,
        "newspaper" to R.drawable.ms_newspaper,
        "user" to R.drawable.ms_person,
        "users" to R.drawable.ms_group,
        "building" to R.drawable.ms_apartment,
        "briefcase" to R.drawable.ms_work,
        "project" to R.drawable.ms_folder_open,
        "target" to R.drawable.ms_track_changes,
        "table" to R.drawable.ms_table_chart,
        "question" to R.drawable.ms_help,
        "message" to R.drawable.ms_chat_bubble,
        "graduation" to R.drawable.ms_school,
        "flask" to R.drawable.ms_science,
        "code" to R.drawable.ms_code,
        "wrench" to R.drawable.ms_build,
        "package" to R.drawable.ms_package_2,
        "globe" to R.drawable.ms_language,
        "map" to R.drawable.ms_location_on,
        "film" to R.drawable.ms_movie,
        "music" to R.drawable.ms_music_note,
        "heart" to R.drawable.ms_favorite,
        "star" to R.drawable.ms_star
    )

    val tagLook = TypeLook("hash", "#0AA365", "#4BF2A1")

    /**
     * Any kind that is not listed, such as custom, gets the generic draft drawable.
     */
    fun icon(kind: String) = when (kind) { "tag" -> R.drawable.ms_tag; "idea" -> R.drawable.ms_auto_awesome; "page" -> R.drawable.ms_description; "book" -> R.drawable.ms_menu_book; "concept" -> R.drawable.ms_lightbulb; "person" -> R.drawable.ms_person; "okr" -> R.drawable.ms_track_changes; "time" -> R.drawable.ms_date_range; "daily" -> R.drawable.ms_calendar_month; "task" -> R.drawable.ms_check_box; "database" -> R.drawable.ms_table_chart; "movie" -> R.drawable.ms_movie; else -> R.drawable.ms_draft }
    /**
     * Returns null for kinds that have no fixed colour, such as okr, time or custom. Callers must
     * handle that null.
     */
    fun color(kind: String): Color? = when (kind) { "concept" -> Color(0xFF3B82F6); "idea" -> Color(0xFFF97316); "page" -> Color(0xFF3B82F6); "person" -> Color(0xFFEC4899); "book", "movie" -> Color(0xFFA855F7); "tag" -> Color(0xFF22C55E); "daily" -> Color(0xFFEF4444); else -> null }
    /**
     * The look's icon name wins. For example, "film" gives the movie drawable whatever the kind
     * is.
     */
    fun icon(look: TypeLook, kind: String) = icons[look.icon] ?: icon(kind)
    /**
     * A look colour is used only when hexColor parses both the light and dark values; dark then
     * selects look.dark. If either value fails to parse, the kind's fixed colour is used, which
     * may be null.
     */
    fun color(look: TypeLook, kind: String, dark: Boolean): Color? = hexColor(look.light)?.let { light -> hexColor(look.dark)?.let { if (dark) it else light } } ?: color(kind)
}
