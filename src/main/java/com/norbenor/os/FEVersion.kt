/*
 * Identifies a version by commit string and numeric sequence, as serialized by FEState.
 */
package com.norbenor.os

data class FEVersion(val commit: String, val sequence: Long)
