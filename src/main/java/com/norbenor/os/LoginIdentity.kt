/*
 * Checks a sign-in identity against the stored one, treats a provisional stored identity as
 * replaceable, and turns every storage exception into a failure result instead of throwing.
 */
package com.norbenor.os

object LoginIdentity {
  enum class Result { ALLOWED, DIFFERENT_ACCOUNT, STORAGE_FAILED }

  fun reserve(
    identity: String,
    access: String?,
    read: () -> String?,
    provisional: () -> Boolean,
    persist: (String, Boolean) -> Boolean,
  ): Result = try {
    val current = read()
    val continuingProvisional = current != null && provisional()
    if (current == null || current == identity || continuingProvisional) {
      // Pending only when access is not "ok" and the slot is empty or provisional, so re-reserving
      // the same settled identity is never pending.
      val pending = access != "ok" && (current == null || continuingProvisional)
      if (persist(identity, pending)) Result.ALLOWED else Result.STORAGE_FAILED
    } else Result.DIFFERENT_ACCOUNT
  } catch (_: Exception) {
    Result.STORAGE_FAILED
  }

  fun bind(persist: () -> Boolean): Boolean = try {
    persist()
  } catch (_: Exception) {
    false
  }

  fun bindBeforeOpen(
    provisional: () -> Boolean,
    access: () -> String?,
    persist: () -> Boolean,
  ): Boolean {
    val isProvisional = try {
      provisional()
    } catch (_: Exception) {
      return false
    }
    if (!isProvisional) return true
    // A failing access lookup counts as no access status.
    val status = try {
      access()
    } catch (_: Exception) {
      null
    }
    // Only "ok" access on a provisional binding must persist; anything else passes without
    // writing.
    return status != "ok" || bind(persist)
  }
}
