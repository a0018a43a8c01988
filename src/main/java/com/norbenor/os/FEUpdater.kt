/*
 * The file side of FERules. It keeps the FEState in dir/state.json, checks the signed envelope on
 * the server, downloads and verifies the files of a newer front-end into dir/<commit>, and makes
 * it pending. prepare switches versions before a page load and markBooted ends a trial. check and
 * markBooted run on FEUpdates.worker and the rest on the main thread, so every state change holds
 * the lock, the state is volatile and only one check runs at a time.
 */
package com.norbenor.os

import java.io.File
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Server layout below baseUrl: `stable.json` is the signed envelope, and each file of a manifest is
 * at `<feCommit>/<path>`.
 */
class FEUpdater(
    private val dir: File,
    shellVersion: String,
    private val baseUrl: String,
    bundledManifest: String?,
    private val readBundled: (String) -> ByteArray?,
    private val fetch: (String) -> Pair<Int, ByteArray>,
) {
    enum class CheckResult { NONE, BUSY, DOWNLOADED, FAILED }

    var log: ((String) -> Unit)? = null
    var report: ((String, Map<String, String>) -> Unit)? = null

    private val lock = Any()
    private val checking = AtomicBoolean(false)
    private val stateFile = File(dir, "state.json")
    private val bundled = bundledManifest?.let { runCatching { JSONObject(it).optString("feCommit") }.getOrNull() }
        ?.takeIf(FERules::isCommit)
    @Volatile private var state = FERules.readState(
        runCatching { JSONObject(stateFile.readText()) }.getOrNull(), shellVersion).first
    /** The commit prepare chose to load; null means the bundled front-end. */
    @Volatile private var current: String? = null

    val feCommit: String? get() = current ?: bundled
    val source: String get() = if (current != null) "update" else "bundled"
    val pendingCommit: String? get() = state.pending?.commit
    val pendingName: String? get() = pendingCommit?.let { Kernel.name(ClientBuild.current(File(dir, it)), it) }
    val displayVersion: String get() = Kernel.label(ClientBuild.current(updateDir()), feCommit, current == null)
    val dueForForegroundCheck: Boolean get() = System.currentTimeMillis() - state.lastCheck >= 3_600_000L
    val inTrial: Boolean get() = state.trial != null

    fun updateDir(): File? = current?.let { File(dir, it) }

    fun has(commit: String): Boolean = File(dir, commit).isDirectory

    fun prepare() = synchronized(lock) {
        val (next, load, events) = FERules.beforeLoad(state, FEUpdaterHasRef(this))
        state = next
        current = load
        save()
        prune()
        for (event in events) {
            log?.invoke("${event.kind} ${event.commit.take(7)}${event.to?.let { " → ${it.take(7)}" }.orEmpty()}")
            if (event.kind != "switched") report?.invoke(
                "fe update ${event.kind}",
                mapOf("fe_event" to event.kind, "fe_commit" to event.commit.take(7)),
            )
        }
    }

    fun check(): CheckResult {
        if (!checking.compareAndSet(false, true)) return CheckResult.BUSY
        try {
            val (status, body) = fetch("$baseUrl/stable.json")
            if (status != 200) throw IOException("清单 HTTP $status")
            val manifest = FERules.openEnvelope(String(body, Charsets.UTF_8))
            FERules.shouldDownload(manifest, state)?.let { reason ->
                synchronized(lock) { state = state.copy(lastCheck = System.currentTimeMillis()); save() }
                log?.invoke("不换：$reason")
                return CheckResult.NONE
            }
            val temp = File(dir, "download").apply { deleteRecursively(); mkdirs() }
            for (file in manifest.files) {
                // Bundled bytes with the same hash are reused instead of downloading them again.
                val bytes = readBundled("app/${file.path}")
                    ?.takeIf { it.size.toLong() == file.size && FERules.sha256(it) == file.sha256 }
                    ?: fetch("$baseUrl/${manifest.feCommit}/${file.path}").let { (code, data) ->
                        if (code != 200) throw IOException("文件 HTTP $code：${file.path}")
                        if (data.size.toLong() != file.size || FERules.sha256(data) != file.sha256) {
                            throw FERejected("文件内容不对：${file.path}")
                        }
                        data
                    }
                File(temp, file.path).apply { parentFile?.mkdirs() }.writeBytes(bytes)
            }
            synchronized(lock) {
                val target = File(dir, manifest.feCommit)
                target.deleteRecursively()
                if (!temp.renameTo(target)) throw IOException("放不进 ${target.name}")
                state = state.copy(
                    pending = FEVersion(manifest.feCommit, manifest.sequence),
                    lastCheck = System.currentTimeMillis(),
                )
                save()
                prune()
            }
            log?.invoke("新版 ${manifest.feCommit.take(7)} 已下好，等切换")
            return CheckResult.DOWNLOADED
        } catch (e: FERejected) {
            log?.invoke("新版被拒：${e.message}")
            report?.invoke("fe update rejected", mapOf("fe_event" to "rejected"))
            return CheckResult.FAILED
        } catch (e: Exception) {
            log?.invoke("检查新版失败：$e")
            return CheckResult.FAILED
        } finally {
            checking.set(false)
        }
    }

    fun markBooted() = synchronized(lock) {
        state = FERules.booted(state)
        save()
    }

    private fun save() {
        runCatching { dir.mkdirs(); stateFile.writeText(state.toJson().toString()) }
            .onFailure { log?.invoke("状态写不进去：$it") }
    }

    /** Deletes commit folders the state no longer points at. */
    private fun prune() {
        val keep = FERules.keepCommits(state)
        dir.listFiles()?.filter { it.isDirectory && FERules.isCommit(it.name) && it.name !in keep }
            ?.forEach { it.deleteRecursively() }
    }
}
