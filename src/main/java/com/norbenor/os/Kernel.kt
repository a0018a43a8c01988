/*
 * Formats the kernel identity shown in the app, preferring the build number over the commit.
 */
package com.norbenor.os

/**
 * Kernel naming: prefer the build number, then a short commit hash, otherwise "缺失".
 */
object Kernel {
    fun name(build: Int?, commit: String?): String =
        when {
            build != null -> "build $build"
            // take keeps hashes shorter than seven characters whole.
            commit != null -> commit.take(7)
            else -> "缺失"
        }

    /** Appends "（随包）" when the kernel is the one bundled with the app. */
    fun label(build: Int?, commit: String?, bundled: Boolean): String {
        val base = "内核 ${name(build, commit)}"
        return if (bundled) "$base（随包）" else base
    }
}
