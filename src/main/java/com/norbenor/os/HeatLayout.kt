/*
 * Fits the grid to widget pixels: cells are sized so seven rows and six gaps fill the padded
 * height, columns are as many as fit the padded width, and the grid is centered.
 */
package com.norbenor.os

import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round

/**
 * Grid geometry: seven rows of square cells, centered in the widget. Corner cells use an outer
 * radius derived from the widget corner radius, all other corners use the smaller inner radius.
 */
data class HeatLayout(
    val cell: Float,
    val gap: Float,
    val columns: Int,
    val left: Float,
    val top: Float,
    val inner: Float,
    val outer: Float,
) {
    companion object {
        fun of(width: Float, height: Float, pad: Float, gap: Float, radius: Float): HeatLayout {
            // With height 110, pad 14 and gap 3, cell is floor(64 / 7) = 9 and step is 12; a width
            // of 250 then fits 225 / 12 = 18 columns, with one gap added back because n cells need
            // only n - 1 gaps.
            val cell = max(4f, floor((height - 2 * pad - 6 * gap) / 7f))
            val step = cell + gap
            val columns = max(1, ((width - 2 * pad + gap) / step).toInt())
            val left = round(((width - (columns * step - gap)) / 2f))
            val top = round(((height - (7 * step - gap)) / 2f))
            val inner = max(2f, round(cell * 0.22f))
            return HeatLayout(
                cell = cell,
                gap = gap,
                columns = columns,
                left = left,
                top = top,
                inner = inner,
                outer = max(inner, radius - min(left, top)),
            )
        }
    }
}
