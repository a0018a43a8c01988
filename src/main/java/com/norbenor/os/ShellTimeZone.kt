/*
 * Holds one session-chosen time zone id and turns it into a ZoneId on every read. When the id is
 * null, blank or rejected by ZoneId.of, the device zone is used instead.
 */
package com.norbenor.os

import java.time.LocalDate
import java.time.ZoneId

/**
 * The Shell time zone: an IANA zone id set from the session. Until one is
 * set, or when it is cleared, the device zone stands in.
 */
object ShellTimeZone {
    @Volatile
    var id: String? = null
        private set

    /** The zone for [id], or the device zone when it is blank or unknown. */
    fun resolve(id: String?): ZoneId {
        val name = id?.takeIf { it.isNotBlank() }
        return name?.let { runCatching { ZoneId.of(it) }.getOrNull() }
            ?: ZoneId.systemDefault()
    }

    /**
     * This is resolved again on each read, so a change made through set shows up at once in zone
     * and today().
     */
    val zone: ZoneId get() = resolve(id)

    /** Today, on the Shell's clock. */
    fun today(): LocalDate = LocalDate.now(zone)

    /**
     * Set from a session. Returns true when the zone actually changed. A
     * blank or unknown id clears it, so the device zone stands in.
     */
    fun set(next: String?): Boolean {
        // Only a name that ZoneId.of accepts is stored, so id is always null or a valid id. For
        // example, set("  ") stores null, and repeating that same call returns false.
        val name = next?.takeIf { it.isNotBlank() }
            ?.takeIf { runCatching { ZoneId.of(it) }.isSuccess }
        if (name == id) return false
        id = name
        return true
    }
}
