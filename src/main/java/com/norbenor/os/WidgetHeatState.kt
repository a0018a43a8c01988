/*
 * Holds the three cases of stored widget state: nothing loaded, signed out, or a loaded snapshot,
 * whose zone falls back to the device default.
 */
package com.norbenor.os

import java.time.ZoneId

sealed interface WidgetHeatState {
    data object None : WidgetHeatState
    data object SignedOut : WidgetHeatState
    data class Data(val snapshot: WidgetHeatSnapshot) : WidgetHeatState

    /** Zone of the loaded snapshot, or the system default when there is none. */
    val zone: ZoneId get() = (this as? Data)?.snapshot?.zone ?: ZoneId.systemDefault()
}
