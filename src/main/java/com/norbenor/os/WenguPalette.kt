package com.norbenor.os

/** Light and dark activity ramps, indexed by cell level. */
object WenguPalette {
    val dark = longArrayOf()
    val light = longArrayOf()
}
