/*
 * Checks a downloaded install package against its release manifest and the app already installed,
 * using plain strings and numbers only. check compares package name, version code and signing
 * certificate digest, throwing ApkRejected at the first mismatch and returning normally when all
 * pass.
 */
package com.norbenor.os

import java.security.MessageDigest

object ApkRules {

    /**
     * Two lowercase hex digits per byte, so bytes 0x0a, 0xff give "0aff"; digests must use this
     * form to compare equal.
     */
    fun hex(bytes: ByteArray): String =
        bytes.joinToString("") { "%02x".format(it) }

    fun certSha256(der: ByteArray): String =
        hex(MessageDigest.getInstance("SHA-256").digest(der))

    // 安装包的检查：纯逻辑，不碰系统类型；不通过就抛 ApkRejected。
    fun check(
        release: AndroidRelease,
        applicationId: String,
        archivePackage: String?,
        archiveCode: Long?,
        archiveCerts: List<String>,
        installedCerts: List<String>,
    ) {
        val apk = release.apk
            ?: throw ApkRejected("清单没有安装包信息")

        // 包名对不对
        if (archivePackage != applicationId) {
            throw ApkRejected("安装包不是 cando-os")
        }

        // 版本对不对：和清单里的 code 比
        if (archiveCode == null || archiveCode != release.code.toLong()) {
            throw ApkRejected("安装包版本和清单不一致")
        }

        // Exactly one certificate is required on each side, so unreadable or multi-signer packages
        // are refused before index 0 is read.
        if (archiveCerts.size != 1 || installedCerts.size != 1) {
            throw ApkRejected("安装包签名读不出来")
        }

        // 签名对不对：和清单写的一致
        if (archiveCerts[0] != apk.certificateSha256) {
            throw ApkRejected("安装包签名和清单不一致")
        }
        // 签名对不对：和手机上装着的 cando-os 一致
        if (archiveCerts[0] != installedCerts[0]) {
            throw ApkRejected("安装包签名和手机上的 cando-os 不一致")
        }
    }

    fun fileName(release: AndroidRelease): String =
        "cando-os-${release.code}.apk"
}
