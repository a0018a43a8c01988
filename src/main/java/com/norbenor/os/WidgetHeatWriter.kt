/*
 * Schedules heat fetches on the main handler and runs them through the shell bridge. It hands
 * persisting to HeatWidget.worker, and widgets are refreshed only when the store reports a change.
 */
package com.norbenor.os

import android.content.Context
import android.os.Handler

/**
 * Keeps the widget's heat snapshot fresh while the app runs: fetches are
 * debounced 2s, loaded from the shell's "widgetHeat" call and stored, and
 * signedOut stores the signed-out state instead.
 */
class WidgetHeatWriter(
    context: Context,
    private val main: Handler,
    private val bridge: () -> ShellBridge?,
) {
    private val app = context.applicationContext
    private val store = HeatWidget.store(app)

    private val pending = Runnable { fetch() }

    /** Debounced 2s behind rapid calls. */
    fun refresh() {
        // Removing the queued runnable first restarts the 2s wait, so a burst of calls yields one
        // fetch 2s after the last call.
        main.removeCallbacks(pending)
        main.postDelayed(pending, 2000L)
    }

    fun cancel() = main.removeCallbacks(pending)

    /** Cancels a pending fetch and persists the signed-out state. */
    fun signedOut() {
        cancel()
        save(WidgetHeatState.SignedOut)
    }

    private fun fetch() {
        // Without a bridge, the fetch is skipped and not retried.
        val shell = bridge() ?: return
        shell.call("widgetHeat") { result ->
            // Drop the result if the shell went away while waiting.
            if (bridge() == null) return@call
            // A null or invalid result is dropped, which leaves the stored state unchanged.
            WidgetHeatSnapshot.parse(result.getOrNull())?.let { save(WidgetHeatState.Data(it)) }
        }
    }

    private fun save(state: WidgetHeatState) {
        HeatWidget.worker.execute {
            if (store.write(state)) HeatWidget.refreshAll(app)
        }
    }
}
