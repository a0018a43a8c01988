/*
 * Pairs a commit string with an attempt count, serialized by FEState.
 */
package com.norbenor.os

data class FETrial(val commit: String, val attempts: Int)
