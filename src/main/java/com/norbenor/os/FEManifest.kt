/*
 * Holds the manifest fields together with its FEFile list. Equality compares every field.
 */
package com.norbenor.os

data class FEManifest(
    val format: Int,
    val channel: String,
    val sequence: Long,
    val feCommit: String,
    val feSubject: String?,
    val builtAt: String,
    val minShellApi: Int,
    val contentSha256: String,
    val files: List<FEFile>,
)
