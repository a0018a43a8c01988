/*
 * Builds the page menu commands, plus the trash, link and copy checks, from a page detail JSON
 * object. Missing flags read as false through optBoolean.
 */
package com.norbenor.os

import org.json.JSONObject

/** Page actions derived from a page detail snapshot. */
object PageCommands {
    fun editing(info: JSONObject): List<PageCommand> {
        if (info.optBoolean("deleted")) return emptyList()
        return buildList {
            add(PageCommand("pageIcon", if (info.optBoolean("hasIcon")) "更换图标…" else "添加图标…"))
            add(if (info.optBoolean("hasCover")) PageCommand("pageRemoveCover", "移除封面")
                else PageCommand("pageAddCover", "添加封面"))
            add(PageCommand("pageHistory", "历史版本…"))
            if (info.optBoolean("canTemplate")) add(PageCommand("pageTemplate", "换模板…"))
            if (info.optBoolean("canMerge")) add(PageCommand("pageMerge", "合并…"))
            if (info.optBoolean("canTidy"))
                // The third argument is true for any layout other than document. That includes a
                // missing layout, because optString then returns an empty string.
                add(PageCommand("pageTidy", "整理标题", info.optString("layout") != "document"))
        }
    }

    /** Only non-deleted, non-journal pages without a date may enter trash. */
    fun canTrash(info: JSONObject, journal: Boolean) =
        !journal && !info.optBoolean("deleted") && (info.isNull("date") || info.optString("date").isBlank())

    fun link(id: String) = if (WebPolicy.noteRoute(id) != null) WebPolicy.webLink(id) else null
    /**
     * Counts UTF-8 bytes, not characters: 200,000 three-byte characters make 600,000 bytes and
     * fail.
     */
    fun copyable(text: String) = text.toByteArray().size <= 400_000
}
