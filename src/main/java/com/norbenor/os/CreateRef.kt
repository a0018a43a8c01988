/*
 * Immutable reference to a created or existing note: its id and title.
 */
package com.norbenor.os

data class CreateRef(val id: String, val title: String)
