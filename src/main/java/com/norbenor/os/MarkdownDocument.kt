/*
 * The Markdown text of a page and the file name it is saved or shared under, read from the bridge
 * "pageMarkdown" reply.
 */
package com.norbenor.os

import org.json.JSONObject

data class MarkdownDocument(val text: String, val name: String) {
    companion object {
        /** Reply `{title, markdown}`; a reply without a markdown string gives null. */
        fun parse(value: Any?): MarkdownDocument? {
            val reply = value as? JSONObject ?: return null
            val text = reply.opt("markdown") as? String ?: return null
            val title = (reply.opt("title") as? String).orEmpty().replace(Regex("[\\\\/]"), " ").trim()
            return MarkdownDocument(text, "${title.ifEmpty { "未命名" }}.md")
        }
    }
}
