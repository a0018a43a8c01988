/*
 * Finds the front-end build number, reading version.json from an installed update or, failing
 * that, from the bundled assets. Any read or parse failure gives null.
 */
package com.norbenor.os

import android.content.res.AssetManager
import java.io.File
import org.json.JSONObject

object ClientBuild {
    // Request header that carries the client build number.
    const val HEADER = "X-Client-Build"
    const val OUTDATED_MESSAGE =
        "这个版本的内核太旧，服务器暂不允许登录。请在设置里点“检查更新”，换上新版内核后再登录；还不行就更新 App。"

    @Volatile var assets: AssetManager? = null

    fun parse(raw: String?): Int? {
        if (raw == null) return null
        return runCatching {
            (JSONObject(raw).opt("build") as? Int)?.takeIf { it > 0 }
        }.getOrNull()
    }

    // Installed update first, bundled artifact second.
    fun current(
        update: File? = FEUpdates.updater?.updateDir(),
        bundled: AssetManager? = assets,
    ): Int? {
        val raw = runCatching {
            when {
                // When an update directory is given, the bundled assets are never consulted, even
                // if this file is missing.
                update != null -> File(update, "version.json").readText()
                bundled == null -> null
                else -> bundled.open("app/version.json").use { it.bufferedReader().readText() }
            }
        }.getOrNull()
        return raw?.let(::parse)
    }
}
