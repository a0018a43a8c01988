/*
 * Hands out MainActivity's openCreated as a bound function taking a CreateRef.
 */
package com.norbenor.os

internal fun MainActivity.noteCreatedOpener(): (CreateRef) -> Unit = this::openCreated
