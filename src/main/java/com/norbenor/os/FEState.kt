/*
 * Holds the persisted update state: active, previous and pending versions, an optional trial, a
 * list of strings in bad, and a last-check timestamp. toJson writes every key on every call, using
 * JSONObject.NULL for each absent version or trial.
 */
package com.norbenor.os

import org.json.JSONArray
import org.json.JSONObject

data class FEState(
    val format: Int = 1,
    val shellVersion: String,
    val active: FEVersion? = null,
    val previous: FEVersion? = null,
    val pending: FEVersion? = null,
    val trial: FETrial? = null,
    val bad: List<String> = emptyList(),
    val lastCheck: Long = 0L,
) {
    fun toJson(): JSONObject = JSONObject()
        .put("format", format)
        .put("shellVersion", shellVersion)
        .put("active", active.json())
        .put("previous", previous.json())
        .put("pending", pending.json())
        .put("trial", trial?.let { JSONObject().put("commit", it.commit).put("attempts", it.attempts) }
            ?: JSONObject.NULL)
        .put("bad", JSONArray(bad))
        .put("lastCheck", lastCheck)

    private fun FEVersion?.json(): Any = this?.let {
        JSONObject().put("commit", it.commit).put("sequence", it.sequence)
    } ?: JSONObject.NULL
}
