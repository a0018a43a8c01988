/*
 * Returns the same bound openCreated reference as the first opener, through a separate accessor.
 */
package com.norbenor.os

internal fun MainActivity.createSheetSecondOpener(): (CreateRef) -> Unit = this::openCreated
