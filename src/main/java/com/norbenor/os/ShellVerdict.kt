/*
 * Holds the outcome of one versions check: the action, plus the latest version, its display name
 * and its notes.
 */
package com.norbenor.os

/**
 * Verdict from a parsed, validated versions document. Blocks when the
 * installed version is below the required floor; reminds when it only
 * trails the latest.
 *
 * [latest] is the latest version as a string, [display] its display name,
 * and [notes] the release notes.
 */
data class ShellVerdict(
    val action: Action,
    val latest: String,
    val display: String,
    val notes: String,
) {
    /**
     * evaluate picks BLOCK before REMIND, and NONE otherwise.
     */
    enum class Action { NONE, REMIND, BLOCK }
}
