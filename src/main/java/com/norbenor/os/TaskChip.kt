/*
 * Pairs a chip kind with its display label as a plain value.
 */
package com.norbenor.os

data class TaskChip(val kind: String, val label: String)
