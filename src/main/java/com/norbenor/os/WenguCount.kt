package com.norbenor.os

/** Per-day iterated and created counts. */
data class WenguCount(val iterated: Int, val created: Int)
