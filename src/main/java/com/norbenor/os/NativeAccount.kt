/*
 * Immutable account summary from the bridge "me" reply: name, email, note count and avatar URL.
 */
package com.norbenor.os

data class NativeAccount(val name: String, val email: String, val count: Int, val avatar: String?) {
    companion object {
        /** Keeps only a secure https avatar URL; anything else, "null" included, gives null. */
        fun avatarUrl(value: String?): String? =
            value?.takeIf { WebPolicy.uri(it)?.let(WebPolicy::secure) == true }
    }
}
