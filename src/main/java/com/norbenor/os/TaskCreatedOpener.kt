/*
 * Returns the same bound openCreated reference as the note opener, through a separate accessor.
 */
package com.norbenor.os

internal fun MainActivity.taskCreatedOpener(): (CreateRef) -> Unit = this::openCreated
