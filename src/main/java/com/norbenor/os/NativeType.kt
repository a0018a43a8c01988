/*
 * Immutable type summary: id, kind, label, item count and look.
 */
package com.norbenor.os

data class NativeType(
    val id: String,
    val kind: String,
    val label: String,
    val count: Int,
    val look: TypeLook = TypeLook(),
)
