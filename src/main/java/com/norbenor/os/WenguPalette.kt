package com.norbenor.os

/** Light and dark activity ramps, indexed by cell level. */
object WenguPalette {
    val dark = longArrayOf(0xFF2C2C32, 0xFF1A4A75, 0xFF1F75BE, 0xFF25A0FD)
    val light = longArrayOf(0xFFEBEBEF, 0xFFB3DAF7, 0xFF5AAEEE, 0xFF1689E5)
}
