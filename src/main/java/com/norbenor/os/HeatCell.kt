/*
 * Models the three states a heat-grid cell can show.
 */
package com.norbenor.os

/** A heat-map cell: a level, a day past the snapshot, or a day after today. */
sealed interface HeatCell {
    data class Level(val level: Int) : HeatCell
    data object Unknown : HeatCell
    data object Future : HeatCell
}
