/*
 * Exposes copyDiagnostics as a no-argument function bound to this activity.
 */
package com.norbenor.os

internal fun MainActivity.copyDiagnosticsRef(): () -> Unit = this::copyDiagnostics
