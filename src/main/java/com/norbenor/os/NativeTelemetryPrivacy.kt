/*
 * Rebuilds a Sentry event from scratch, keeping only exception and stack-frame symbols that pass
 * strict whitelists, plus release metadata, so any field not copied here never reaches the result.
 * Session and version tags are replaced for crashes reported from an earlier process.
 */
package com.norbenor.os

import io.sentry.SentryEvent
import io.sentry.protocol.Mechanism
import io.sentry.protocol.SentryException
import io.sentry.protocol.SentryStackFrame
import io.sentry.protocol.SentryStackTrace
import io.sentry.protocol.User

object NativeTelemetryPrivacy {
    internal fun clean(
        source: SentryEvent,
        session: String,
        version: String,
        build: EditorBuild
    ): SentryEvent? {
        val disableImplicitNetworkIp = "0.0.0.0"
        // Keeps identifier-like text of at most 240 chars; e.g. "com.a.B$1" passes, while a value
        // with a space becomes null.
        fun symbol(value: String?) =
            value?.takeIf { it.length <= 240 && it.matches(Regex("[a-zA-Z0-9_.$<>\\-]+")) }
        // Caps exceptions at the first 16; an empty or rejected type falls back to NativeError.
        val exceptions = source.exceptions.orEmpty().take(16).map { exception ->
            SentryException().apply {
                type = symbol(exception.type).orEmpty().ifEmpty { "NativeError" }
                module = symbol(exception.module)
                mechanism = Mechanism().apply {
                    type = symbol(exception.mechanism?.type).orEmpty().ifEmpty { "generic" }
                    isHandled = exception.mechanism?.isHandled
                }
                // Keeps only the last 200 frames of each trace.
                stacktrace = SentryStackTrace(exception.stacktrace?.frames.orEmpty().takeLast(200).map { frame ->
                    SentryStackFrame().apply {
                        module = symbol(frame.module)
                        function = symbol(frame.function)
                        // Only bare .kt or .java file names survive; anything with a slash is
                        // dropped.
                        filename = frame.filename.takeIf { Regex("[a-zA-Z0-9_.$-]+\\.(kt|java)").matches(it.orEmpty()) }
                        lineno = frame.lineno?.takeIf { it > 0 }
                        isInApp = frame.isInApp
                    }
                })
            }
        }
        // With no exceptions there is nothing to report, so the event is discarded.
        if (exceptions.isEmpty()) return null
        return SentryEvent().apply {
            eventId = source.eventId; timestamp = source.timestamp; level = source.level
            platform = "java"; release = source.release; environment = source.environment; dist = source.dist
            user = User().apply { ipAddress = disableImplicitNetworkIp }; this.exceptions = exceptions
            // Exit-info mechanisms describe a prior process, so the current session and version
            // would be wrong for them.
            val crossProcess = source.exceptions.orEmpty().any { it.mechanism?.type in listOf("AppExitInfo", "HistoricalAppExitInfo") }
            setTag("client", "android"); setTag("app_session", if (crossProcess) "previous-process" else session)
            setTag("app_version", if (crossProcess) "see-release" else version); setTag("fe_commit", build.commit); setTag("fe_bundle_sha256", build.hash)
        }
    }
}
