/*
 * Suspends while the drawer animates open, so it must run inside a coroutine.
 */
package com.norbenor.os

import androidx.compose.material3.DrawerState

internal suspend fun openDrawer(drawer: DrawerState) {
    drawer.open()
}
