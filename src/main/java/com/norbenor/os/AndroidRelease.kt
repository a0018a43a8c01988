/*
 * Immutable description of one published Android release from the update manifest.
 */
package com.norbenor.os

data class AndroidRelease(
    val code: Int,
    val name: String,
    val minSdk: Int,
    val page: String,
    val applicationId: String,
    val notes: String = "",
    val apk: ApkInfo? = null,
)
