/*
 * Runs every step even after one throws, returning true only if none failed.
 */
package com.norbenor.os

fun cleanupLoginSteps(vararg steps: () -> Unit): Boolean {
  var complete = true
  steps.forEach { step -> if (runCatching(step).isFailure) complete = false }
  return complete
}
