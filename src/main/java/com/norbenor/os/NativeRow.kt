/*
 * Immutable row record holding identifiers, title, optional block link, update timestamp and
 * visual look.
 */
package com.norbenor.os

data class NativeRow(
    val key: String,
    val id: String,
    val title: String,
    val detail: String = "",
    val blockId: String? = null,
    val icon: String = "",
    val kind: String = "",
    val tag: String = "",
    val updatedAt: Long = 0,
    val maturity: Int? = null,
    val look: TypeLook = TypeLook(),
)
