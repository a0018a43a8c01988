/*
 * Reads a record's type icon and its light and dark colors from JSON into one value, leaving
 * missing items empty.
 */
package com.norbenor.os

import org.json.JSONObject

/**
 * 一条记录的类型外观：角标图标和亮色、暗色两种颜色。
 */
data class TypeLook(
    val icon: String = "",
    val light: String = "",
    val dark: String = "",
) {
    companion object {

        /** 从记录的 typeIcon 和 typeColor（light/dark）读出外观，缺的项留空。 */
        fun of(row: JSONObject): TypeLook {
            // optJSONObject gives null when typeColor is absent or not an object, so both colors
            // then fall back to empty strings.
            val typeColor = row.optJSONObject("typeColor")
            return TypeLook(
                icon = row.optString("typeIcon"),
                light = typeColor?.optString("light") ?: "",
                dark = typeColor?.optString("dark") ?: "",
            )
        }
    }
}
