/*
 * Downloads an update package over HTTP into a cache folder, checks its size and SHA-256 against
 * the release manifest, then passes its package name, version and signing certificates to ApkRules
 * before handing it to the system installer. Call download first to get a verified file, then
 * verify, then install. The install result arrives later as a broadcast to InstallResultReceiver,
 * not as a return value. The updates folder is shared state: download keeps only the current
 * release's file there, and cleanup prunes older ones.
 */
package com.norbenor.os

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.Build
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest

/**
 * 下载—校验—安装。安装包交给 [ApkRules] 按清单检查包名、版本和证书，
 * 再交给系统安装；安装结果以广播发给 [InstallResultReceiver]。
 */
object ApkUpdate {

    /**
     * Set as the action of the commit intent, so the receiver can tell install results apart from
     * other broadcasts.
     */
    const val ACTION_RESULT = "com.norbenor.os.APK_INSTALL_RESULT"

    /**
     * Volatile, so a callback assigned on one thread is visible to readers on other threads.
     */
    @Volatile
    var onFailed: ((String) -> Unit)? = null

    /**
     * mkdirs runs on every call, so callers can write into the folder without checking that it
     * exists.
     */
    fun dir(context: Context): File =
        File(context.cacheDir, "updates").apply { mkdirs() }

    /**
     * Reads in 64 KiB chunks so a large package is hashed without loading it whole; the result is
     * hex for comparison with the manifest value.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { ins ->
            val buf = ByteArray(1 shl 16)
            while (true) {
                val n = ins.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return ApkRules.hex(md.digest())
    }

    /** 删掉不比当前版本新的下载产物，以及认不出版本号的文件。 */
    fun cleanup(context: Context, currentCode: Int) {
        File(context.cacheDir, "updates").listFiles()?.forEach {
            // Only names of the form cando-os-<digits>.apk, with or without .part, yield a
            // version. With currentCode 12, cando-os-13.apk.part stays, while cando-os-12.apk and
            // any unmatched name are deleted.
            val code = Regex("""cando-os-(\d+)\.apk(\.part)?""").matchEntire(it.name)
                ?.groupValues?.get(1)?.toIntOrNull()
            if (code == null || code <= currentCode) it.delete()
        }
    }

    /**
     * 下载并校验，返回文件。已下载且大小与 sha 仍对就直接用。
     * 大小与哈希同清单比对。
     */
    fun download(
        context: Context,
        release: AndroidRelease,
        progress: (Long, Long) -> Unit,
        open: (String) -> HttpURLConnection =
            { URI(it).toURL().openConnection() as HttpURLConnection },
    ): File {
        val apk = release.apk ?: throw ApkRejected("清单没有安装包信息")
        val keep = dir(context)
        // 只留当前这一个。
        keep.listFiles()?.forEach { if (it.name != ApkRules.fileName(release)) it.delete() }
        val file = File(keep, ApkRules.fileName(release))
        // A cached file is reused only when both its size and a fresh full hash match, so the
        // cache check costs one complete read.
        if (file.isFile && file.length() == apk.size && sha256(file) == apk.sha256) {
            progress(apk.size, apk.size)
            return file
        }
        // Bytes go to a .part file, so a half-finished download never carries the final name that
        // the reuse check above looks for.
        val part = File(keep, file.name + ".part")
        part.delete()
        val conn = open(apk.url)
        try {
            conn.connectTimeout = 15_000
            conn.readTimeout = 30_000
            // Redirects are not followed, so any 3xx reply fails the 200 check below.
            conn.instanceFollowRedirects = false
            conn.setRequestProperty("User-Agent", UserAgent.native())
            if (conn.responseCode != 200) {
                throw ApkRejected("下载失败（${conn.responseCode}）")
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var done = 0L
            conn.inputStream.use { ins ->
                part.outputStream().use { outs ->
                    val buf = ByteArray(1 shl 16)
                    var lastTick = 0L
                    while (true) {
                        val n = ins.read(buf)
                        if (n < 0) break
                        done += n
                        // Checked before the write, so the part file never grows past the manifest
                        // size even if the server keeps sending.
                        if (done > apk.size) throw ApkRejected("安装包比清单写的大")
                        digest.update(buf, 0, n)
                        outs.write(buf, 0, n)
                        // 1 shl 18 is 262144, so progress fires at most about every 256 KiB, plus
                        // one final call after the loop.
                        if (done - lastTick >= 1 shl 18) {
                            lastTick = done
                            progress(done, apk.size)
                        }
                    }
                }
            }
            progress(done, apk.size)
            // Catches a stream that ends early, for example one that closes after 900 of 1000
            // bytes.
            if (done != apk.size) throw ApkRejected("安装包没下完整")
            if (ApkRules.hex(digest.digest()) != apk.sha256) {
                throw ApkRejected("安装包校验没通过")
            }
            file.delete()
            if (!part.renameTo(file)) throw ApkRejected("安装包保存失败")
            return file
        } catch (e: Exception) {
            // Every failure, including the rejections above, removes the partial file before
            // rethrowing; finally disconnects in all cases.
            part.delete()
            throw e
        } finally {
            conn.disconnect()
        }
    }

    @Suppress("DEPRECATION")
    private fun certs(info: PackageInfo?): List<String> {
        // If the archive could not be read, or has no signing info, an empty list is returned.
        val s = info?.signingInfo ?: return emptyList()
        return if (s.hasMultipleSigners()) {
            s.apkContentsSigners.map { ApkRules.certSha256(it.toByteArray()) }
        } else {
            // 签名历史的最后一个是当前证书。
            s.signingCertificateHistory?.lastOrNull()
                ?.let { listOf(ApkRules.certSha256(it.toByteArray())) }
                ?: emptyList()
        }
    }

    fun verify(context: Context, release: AndroidRelease, file: File) {
        val pm = context.packageManager
        // API 33 and later take PackageInfoFlags; older levels use the deprecated int overload,
        // hence the suppression.
        val archive = if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageArchiveInfo(
                file.path,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES)
        }
        // The running app's own certificates, so the new package can be compared with what is
        // installed.
        val installed = if (Build.VERSION.SDK_INT >= 33) {
            pm.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(PackageManager.GET_SIGNING_CERTIFICATES.toLong()),
            )
        } else {
            pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        }
        try {
            ApkRules.check(
                release,
                context.packageName,
                archive?.packageName,
                archive?.longVersionCode,
                certs(archive),
                certs(installed),
            )
        } catch (e: ApkRejected) {
            // 校验不过的包删掉。
            file.delete()
            // Rethrown after deletion, so the caller still sees the reason and a later download
            // cannot reuse the rejected file.
            throw e
        }
    }

    /** 是否已有“安装未知应用”的权限。 */
    fun canInstall(context: Context): Boolean =
        context.packageManager.canRequestPackageInstalls()


    @Suppress("DEPRECATION")
    fun install(context: Context, file: File) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(context.packageName)
        params.setSize(file.length())
        // The session id is also the PendingIntent request code, so sessions do not update each
        // other's pending intents.
        val id = installer.createSession(params)
        try {
            installer.openSession(id).use { session ->
                file.inputStream().use { ins ->
                    session.openWrite("cando-os.apk", 0, file.length()).use { outs ->
                        ins.copyTo(outs, 1 shl 16)
                        // fsync makes sure the written bytes are persisted before commit.
                        session.fsync(outs)
                    }
                }
                // 安装结果以广播发给 InstallResultReceiver。
                val done = Intent(context, InstallResultReceiver::class.java)
                    .setAction(ACTION_RESULT)
                // commit returns at once; success or failure is reported only through the
                // broadcast.
                session.commit(
                    PendingIntent.getBroadcast(
                        context, id, done,
                        PendingIntent.FLAG_UPDATE_CURRENT
                            or PendingIntent.FLAG_MUTABLE, // 系统要往里塞状态码
                    ).intentSender
                )
            }
        } catch (e: Exception) {
            // 会话没交给系统，留着就泄漏了。
            runCatching { installer.abandonSession(id) }
            // Any failure in abandonSession is swallowed, so the caller sees the original error.
            throw e
        }
    }
}
