package com.norbenor.os

import java.time.LocalDate

/** One day's cell: its counts, its color `level` and whether it lies in the future. */
data class WenguCell(val day: LocalDate, val count: WenguCount, val level: Int, val future: Boolean)
