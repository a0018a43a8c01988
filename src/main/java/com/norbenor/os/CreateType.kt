/*
 * Immutable create option: an id and a label, with a look that defaults to TypeLook().
 */
package com.norbenor.os

data class CreateType(val id: String, val label: String, val look: TypeLook = TypeLook())
