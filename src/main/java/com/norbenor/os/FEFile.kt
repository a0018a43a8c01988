/*
 * Describes one file by its path, SHA-256 string and size.
 */
package com.norbenor.os

data class FEFile(val path: String, val sha256: String, val size: Long)
