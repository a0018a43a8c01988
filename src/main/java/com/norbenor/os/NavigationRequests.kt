/*
 * Hands out rising tokens, and only the newest one counts as current.
 */
package com.norbenor.os

class NavigationRequests {
    private var generation = 0

    fun next(): Int {
        generation += 1
        return generation
    }

    fun current(token: Int): Boolean = token == generation
}
