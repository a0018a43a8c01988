/*
 * Accepts note routes that WebPolicy.noteRoute rebuilds exactly, plain /journal, or /journal
 * followed by an ISO date.
 */
package com.norbenor.os

import java.time.LocalDate

object NavigationRoutes {
    fun safe(route: String): Boolean {
        if (route.startsWith("/o/")) {
            return WebPolicy.noteRoute(route.removePrefix("/o/")) == route
        }
        if (route == "/journal") return true
        if (route.startsWith("/journal/")) return runCatching { LocalDate.parse(route.removePrefix("/journal/")) }.isSuccess
        return false
    }
}
