/*
 * Suspends until the drawer has finished animating to its closed state.
 */
package com.norbenor.os

import androidx.compose.material3.DrawerState

// Launched from closeThen to shut the drawer.
internal suspend fun closeDrawerThen(drawer: DrawerState) {
    drawer.close()
}
