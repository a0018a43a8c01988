/*
 * A FileProvider that reports files ending in .md, in any letter case, as text/markdown and
 * refuses every open mode except plain "r".
 */
package com.norbenor.os

import android.net.Uri
import android.os.ParcelFileDescriptor
import androidx.core.content.FileProvider
import java.io.FileNotFoundException

class ShareFileProvider : FileProvider() {
    override fun getType(uri: Uri): String? {
        if (uri.lastPathSegment?.endsWith(".md", ignoreCase = true) == true) return "text/markdown"
        return super.getType(uri)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (mode != "r") throw FileNotFoundException("只允许读取分享文件")
        // A null descriptor from the base provider becomes a FileNotFoundException, so callers get
        // either a descriptor or an exception.
        return super.openFile(uri, mode) ?: throw FileNotFoundException("分享文件不可用")
    }
}
