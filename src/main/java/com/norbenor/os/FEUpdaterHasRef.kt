/*
 * Adapts an FEUpdater into a plain function that delegates to has.
 */
package com.norbenor.os

/** Function reference to [FEUpdater.has]. */
internal class FEUpdaterHasRef(private val updater: FEUpdater) : (String) -> Boolean {
    override fun invoke(commit: String): Boolean = updater.has(commit)
}
