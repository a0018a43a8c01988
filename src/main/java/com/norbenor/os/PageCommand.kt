/*
 * Holds a page command's name, label and enabled flag.
 */
package com.norbenor.os

data class PageCommand(val name: String, val label: String, val enabled: Boolean = true)
