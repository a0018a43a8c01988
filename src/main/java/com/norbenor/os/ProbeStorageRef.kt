/*
 * Gives probeStorage as a no-argument function bound to this activity instance.
 */
package com.norbenor.os

internal fun MainActivity.probeStorageRef(): () -> Unit = this::probeStorage
