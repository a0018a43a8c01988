/*
 * Validates a versions JSON document and turns one platform's entry into a ShellVerdict. evaluate
 * first checks the size, the format field and the notes. It then compares the installed version
 * with min and latest, as whole build numbers on ios and android and as strict three-part semver
 * elsewhere. Any malformed field makes evaluate return null instead of a verdict.
 */
package com.norbenor.os

import kotlin.math.floor
import org.json.JSONObject

/**
 * Validates a format-1 versions document and applies its two rules
 * (floor → BLOCK, latest → REMIND) to the installed version, using only
 * the entry for the given platform.
 */
object ShellVersionRules {
    const val MAX_BYTES = 65_536

    private const val MAX_VERSION_NAME = 40
    private const val MAX_NOTES = 500
    /**
     * This equals Int.MAX_VALUE, so every accepted build also fits in an Int.
     */
    private const val MAX_BUILD = 2_147_483_647L

    /**
     * iOS/Android ship ONE whole build number per channel, compared whole —
     * never decomposed. Other platforms use a dotted semver.
     */
    fun usesBuildNumber(platform: String) = platform == "ios" || platform == "android"

    /**
     * Exactly `N.N.N`. No `v` prefix, no pre-release tag, no `+build`, no
     * leading zero, each part 1–9 digits.
     */
    fun parseSemver(value: Any?): List<Int>? {
        if (value !is String) return null
        val parts = value.split(".")
        if (parts.size != 3) return null
        // A return inside map exits parseSemver itself with null, so one bad part rejects the
        // whole string. Capping each part at nine digits keeps toInt from overflowing.
        return parts.map { part ->
            if (part.length !in 1..9 || !part.all { it in '0'..'9' }) return null
            // "0" is accepted but "01" is not. For example, "1.02.3" gives null and "1.0.3" gives
            // [1, 0, 3].
            if (part != "0" && part.startsWith("0")) return null
            part.toInt()
        }
    }

    /**
     * Compares part by part, so the first differing part decides. Both lists need three parts,
     * which parseSemver guarantees. For example, [1, 2, 9] against [1, 10, 0] gives -1.
     */
    fun compare(a: List<Int>, b: List<Int>): Int {
        for (i in 0..2) {
            if (a[i] != b[i]) return if (a[i] < b[i]) -1 else 1
        }
        return 0
    }

    private fun build(value: Any?): Long? {
        val number = value as? Number ?: return null
        val d = number.toDouble()
        // Accepts any JSON number with a whole value from 1 to MAX_BUILD. So 42.0 becomes 42,
        // while 42.5, 0 and negative numbers give null.
        if (d != floor(d) || d <= 0 || d > MAX_BUILD) return null
        return d.toLong()
    }

    /** No control characters (line breaks and tabs aside when allowed). */
    private fun clean(value: String, allowLineBreaks: Boolean) = value.codePoints().allMatch {
        if (allowLineBreaks && (it == '\n'.code || it == '\r'.code || it == '\t'.code)) {
            true
        } else {
            // Rejects code points below 0x20 and 0x7F; every code point from 0x80 up passes.
            !(it < 0x20 || it == 0x7F)
        }
    }

    /**
     * Counts code points, so a surrogate pair counts as one toward MAX_NOTES or MAX_VERSION_NAME.
     */
    private fun length(value: String) = value.codePointCount(0, value.length)

    /**
     * [current] is the installed version for this platform — a whole
     * [Int]/[Long] build for iOS/Android, the dotted semver [String]
     * otherwise. Null when the document fails validation; `NONE` means
     * valid and nothing to say, including when the document has no entry
     * for this platform.
     */
    fun evaluate(text: String, platform: String, current: Any): ShellVerdict? {
        // Measured in UTF-8 bytes, the same limit that download applies to the raw body.
        if (text.toByteArray(Charsets.UTF_8).size > MAX_BYTES) return null
        val parsed = runCatching { JSONObject(text) }.getOrNull() ?: return null

        val format = parsed.opt("format")
        // Both 1 and 1.0 pass this check, but the string "1" does not.
        if (format !is Number || format.toDouble() != 1.0) return null

        // No entry for this platform gives no verdict (never a block).
        if (!parsed.has(platform)) return ShellVerdict(ShellVerdict.Action.NONE, "", "", "")
        // If the key is present but its value is not an object, including JSON null, the whole
        // document is rejected.
        val entry = parsed.opt(platform) as? JSONObject ?: return null

        val notes = when (val candidate = entry.opt("notes")) {
            // A missing notes key or a JSON null both give empty notes; any other type rejects the
            // document.
            null, JSONObject.NULL -> ""
            is String -> candidate
            else -> return null
        }
        if (length(notes) > MAX_NOTES || !clean(notes, allowLineBreaks = true)) return null

        val min: Int
        val latest: Int
        val latestRaw: String
        val display: String
        if (usesBuildNumber(platform)) {
            // Whole-build comparison, never dotted.
            val latestBuild = build(entry.opt("latest")) ?: return null
            val minBuild = build(entry.opt("min")) ?: return null
            // A min that is greater than latest rejects the document.
            if (minBuild > latestBuild) return null

            // `version` is display-only; the decision above never reads it.
            val version = if (entry.has("version")) {
                val candidate = entry.opt("version") as? String ?: return null
                if (candidate.isEmpty() || length(candidate) > MAX_VERSION_NAME ||
                    !clean(candidate, allowLineBreaks = false)) return null
                candidate
            } else null

            val installedBuild = when (current) {
                is Int -> current.toLong()
                is Long -> current
                else -> return null
            }
            if (installedBuild <= 0 || installedBuild > MAX_BUILD) return null
            // coerceIn keeps these results to -1, 0 or 1, matching the values compare returns in
            // the semver branch.
            min = installedBuild.compareTo(minBuild).coerceIn(-1, 1)
            latest = installedBuild.compareTo(latestBuild).coerceIn(-1, 1)
            latestRaw = latestBuild.toString()
            display = version ?: latestRaw
        } else {
            val latestParts = parseSemver(entry.opt("latest")) ?: return null
            val minParts = parseSemver(entry.opt("min")) ?: return null
            if (compare(minParts, latestParts) > 0) return null

            val installedParts = parseSemver(current) ?: return null
            min = compare(installedParts, minParts)
            latest = compare(installedParts, latestParts)
            // getString is safe here because parseSemver has already confirmed that latest is a
            // String.
            latestRaw = entry.getString("latest")
            display = latestRaw
        }

        // For example, with min 7 and latest 9, installed build 5 gives BLOCK, 8 gives REMIND, and
        // 9 or higher gives NONE.
        val action = when {
            min < 0 -> ShellVerdict.Action.BLOCK
            latest < 0 -> ShellVerdict.Action.REMIND
            else -> ShellVerdict.Action.NONE
        }
        return ShellVerdict(action, latestRaw, display, notes)
    }
}
