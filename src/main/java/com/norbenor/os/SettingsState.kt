/*
 * Immutable snapshot of settings state: account, theme, sync, editor, checks, release and recovery
 * flags, with the last four fields defaulting to idle or empty values.
 */
package com.norbenor.os

data class SettingsState(
    val account: NativeAccount?,
    val appearance: String,
    val themeBusy: Boolean,
    val sync: SyncState?,
    val editor: String,
    val checking: Boolean,
    val checkLines: List<String>,
    val lastCheck: String,
    val release: AndroidRelease?,
    val canSignOut: Boolean,
    val probing: Boolean,
    val canRecover: Boolean,
    val fePending: String? = null,
    val feSwitching: Boolean = false,
    val feMessage: String = "",
    val apk: ApkState = ApkState.Idle,
)
