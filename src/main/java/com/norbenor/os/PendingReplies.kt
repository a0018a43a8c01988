/*
 * Holds entries by request id. add throws IllegalStateException on a duplicate id, take removes
 * the entry so a repeated take returns null, and drain empties everything.
 */
package com.norbenor.os

/** Tracks pending entries by request id so each one is taken at most once. */
class PendingReplies<T> {
    private val entries = mutableMapOf<String, T>()

    fun add(id: String, entry: T) {
        check(!entries.containsKey(id))
        entries[id] = entry
    }

    fun take(id: String): T? = entries.remove(id)

    /** Remove and return all outstanding entries. */
    fun drain(): List<T> {
        val pending = entries.values.toList()
        entries.clear()
        return pending
    }
}
