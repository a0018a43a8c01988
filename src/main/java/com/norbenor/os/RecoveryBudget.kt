/*
 * Grants one automatic attempt per window. With the default 60,000 ms, calls at 0 and 30,000
 * return true, then false.
 */
package com.norbenor.os

class RecoveryBudget(private val windowMs: Long = 60_000) {
    private var lastAttempt: Long? = null

    fun allowAutomatic(nowMs: Long): Boolean {
        val previous = lastAttempt
        if (previous != null && nowMs - previous < windowMs) return false
        lastAttempt = nowMs
        return true
    }
}
