/*
 * Snaps the drawer instantly closed, skipping animation, while shellReady is false; a ready shell
 * leaves it untouched.
 */
package com.norbenor.os

import androidx.compose.material3.DrawerState
import androidx.compose.material3.DrawerValue

// Keeps the drawer shut until the shell is ready.
internal suspend fun snapDrawerClosedIfNotReady(shellReady: Boolean, drawer: DrawerState) {
    if (!shellReady) {
        drawer.snapTo(DrawerValue.Closed)
    }
}
