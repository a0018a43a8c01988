package com.norbenor.os

// 发布清单里安装包那一段。
data class ApkInfo(
    val url: String,
    val sha256: String,
    val size: Long,
    val certificateSha256: String,
)
