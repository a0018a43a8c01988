/*
 * States an install package moves through while downloading, checking, saving and installing;
 * Downloading carries byte counts, Failed a message.
 */
package com.norbenor.os

sealed interface ApkState {
    data object Idle : ApkState
    data class Downloading(val done: Long, val total: Long) : ApkState
    data object Verifying : ApkState
    data object Saving : ApkState
    data object NeedsPermission : ApkState   // 没有「允许安装」权限
    data object Installing : ApkState        // 已交给系统安装
    data class Failed(val message: String) : ApkState
}
