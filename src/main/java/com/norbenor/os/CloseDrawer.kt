/*
 * Animates the drawer shut, suspending the caller until the close completes.
 */
package com.norbenor.os

import androidx.compose.material3.DrawerState

internal suspend fun closeDrawer(drawer: DrawerState) {
    drawer.close()
}
