package com.norbenor.os

/** Callbacks for the settings screen, grouped into one object. [feUseNow] and [apk]
 *  default to no-op actions. */
class SettingsActions(
    val close: () -> Unit,
    val appearance: (String) -> Unit,
    val checkUpdate: () -> Unit,
    val openDownload: (String) -> Unit,
    val copyDiagnostics: () -> Unit,
    val signOut: () -> Unit,
    val checkSaved: () -> Unit,
    val probeStorage: () -> Unit,
    val probeLogin: () -> Unit,
    val testRecovery: () -> Unit,
    val feUseNow: () -> Unit = {},
    /** APK update actions. */
    val apk: ApkActions = ApkActions({}, {}, {}),
)
