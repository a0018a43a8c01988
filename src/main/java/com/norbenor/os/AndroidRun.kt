/*
 * Process-wide holder for a mutable sentry string and one shared diagnostics report.
 */
package com.norbenor.os

object AndroidRun {
    var nativeSentry: String = "not_configured"
    internal val diagnostics: DiagnosticReport = DiagnosticReport()
}
