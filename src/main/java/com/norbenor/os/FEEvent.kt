/*
 * Holds an event's kind and commit, with an optional to value.
 */
package com.norbenor.os

data class FEEvent(val kind: String, val commit: String, val to: String? = null)
