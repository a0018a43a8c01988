/*
 * Recognises the shell's temporary profiles by name prefix and deletes only those.
 */
package com.norbenor.os

// 壳自己建的临时空间按名字前缀认出。
object TemporaryProfiles {
    const val PROBE_PREFIX = "cando-probe-"

    /**
     * Names without either prefix are never passed to delete.
     */
    fun owned(name: String): Boolean =
        name.startsWith(WebPolicy.LOGIN_PREFIX) || name.startsWith(PROBE_PREFIX)

    // 删掉自己建的临时空间，返回删除时抛出异常的个数。
    fun clean(names: List<String>, delete: (String) -> Boolean): Int =
        names.filter { owned(it) }.count { name ->
            runCatching { delete(name) }.isFailure
        }
}
