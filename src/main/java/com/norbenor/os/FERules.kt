/*
 * Pure logic for frontend hot updates, with no file access. It checks an Ed25519-signed envelope
 * and turns its payload into an FEManifest, then decides whether that manifest is worth
 * downloading. It also moves the stored FEState forward around each page load. readState produces
 * the state that shouldDownload, beforeLoad, booted and keepCommits then work on. beforeLoad runs
 * before a load and booted runs once the page reports success, and the trial counter only works if
 * both are called in that order. Whether a version's files are on disk is answered by the caller's
 * exists callback.
 */
package com.norbenor.os

import com.google.crypto.tink.subtle.Ed25519Verify
import java.math.BigDecimal
import java.math.BigInteger
import java.security.MessageDigest
import java.util.Base64
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

// 前端热更的规定：信封验签、清单校验和本机状态的纯逻辑，不碰文件。

object FERules {
    // 连续几次启动没被页面声明成功，就退回上一版
    const val MAX_TRIAL_ATTEMPTS = 2
    // 本机的外壳契约版本：清单要的不比它高就能装
    const val SHELL_API = 6

    // keyId -> 公钥(base64)
    val TRUSTED_KEYS = mapOf(
        "main" to "dAvTX4B/z2LLO5K5GJTsfHuQdajupBNIERr+6dyD4aY=",
        "backup" to "IT/6m37DTi8MyMufxO+7Dk0iiHQgutkD/eHfIgI9jH4=",
    )

    // 清单里不许出现这些前缀下的路径
    val RESERVED_PREFIXES = listOf("native-a1/")

    /**
     * Whole-string match of 40 lowercase hex characters, so uppercase commit ids are rejected
     * everywhere isCommit is used.
     */
    private val COMMIT = Regex("[0-9a-f]{40}")
    /**
     * Same 64 lowercase hex shape that sha256 below produces, so the two can be compared directly.
     */
    private val SHA = Regex("[0-9a-f]{64}")
    /**
     * Slash and backslash are not in this set, so a segment can never carry its own separator.
     */
    private val PART = Regex("[A-Za-z0-9._@+-]+")

    fun isCommit(value: String?) = value != null && COMMIT.matches(value)

    // 清单里的文件路径：不超过 300 字符，逐段只许安全字符，不许空段、"." 和 ".."，
    // 也不许落在保留前缀下。
    fun validPath(path: String): Boolean {
        if (path.isEmpty() || path.length > 300) return false
        // A leading, trailing or doubled slash yields an empty segment, which is rejected: "a//b"
        // splits to ["a", "", "b"].
        for (part in path.split('/')) {
            // "." and ".." match PART, since dots are allowed, so they need this explicit check.
            if (part.isEmpty() || part == "." || part == "..") return false
            if (!PART.matches(part)) return false
        }
        // Runs only after every segment has passed, so no ".." can steer a path into or out of a
        // reserved prefix.
        if (RESERVED_PREFIXES.any { path.startsWith(it) }) return false
        return true
    }

    // 只收安全范围（±2^53-1）内的精确整数；不是 JSON 数字一律 null。
    private fun integer(value: Any?): Long? = when (value) {
        is Int -> value.toLong()
        is Long -> if (Math.abs(value) > MAX_SAFE) null else value
        is Double -> {
            // NaN fails the rint comparison and infinity fails the negated range test, so both
            // give null. 3.0 gives 3, while 3.5 gives null.
            if (value != Math.rint(value) || !(Math.abs(value) <= MAX_SAFE.toDouble())) null
            else value.toLong()
        }
        is BigInteger, is BigDecimal -> {
            // Big numbers are judged through their double value, so anything past 2^53-1 fails the
            // range test.
            val d = (value as Number).toDouble()
            if (d != Math.rint(d) || !(Math.abs(d) <= MAX_SAFE.toDouble())) null else d.toLong()
        }
        else -> null
    }

    // 验签，过关给出清单；一处不对抛 FERejected 且不碰本机文件。
    fun openEnvelope(text: String, keys: Map<String, String> = TRUSTED_KEYS): FEManifest {
        // A parse failure gets the same message as a wrong format value.
        val envelope = runCatching { JSONObject(text) }.getOrNull()
            ?: throw FERejected("信封格式不认识")
        // The format must be the number 1. A string "1" is not a number here, so integer returns
        // null and the envelope is rejected.
        if (integer(envelope.opt("format")) != 1L) throw FERejected("信封格式不认识")
        val keyName = envelope.opt("key") as? String
            ?: throw FERejected("不认识的密钥")
        val keyB64 = keys[keyName] ?: throw FERejected("不认识的密钥 $keyName")
        val payloadStr = envelope.opt("payload") as? String
        val sigB64 = envelope.opt("signature") as? String
        // 签名不是合法 base64 也按缺签名算
        val sig = sigB64?.let { runCatching { Base64.getDecoder().decode(it) }.getOrNull() }
        if (payloadStr == null || sig == null) throw FERejected("信封缺 payload 或 signature")
        // The signature covers the exact UTF-8 bytes of the payload string. A bad key length or a
        // failed verification throws, and runCatching turns either into false.
        val ok = runCatching {
            val key = Ed25519Verify(Base64.getDecoder().decode(keyB64))
            key.verify(sig, payloadStr.toByteArray(Charsets.UTF_8))
            true
        }.getOrDefault(false)
        if (!ok) throw FERejected("签名不对")

        // The payload is parsed only after verification, so every manifest field comes from signed
        // data.
        val m = runCatching { JSONObject(payloadStr) }.getOrNull()
            ?: throw FERejected("清单不是 JSON")
        if (integer(m.opt("format")) != 1L) throw FERejected("清单格式不认识")
        val channel = (m.opt("channel") as? String)?.takeIf { it == "stable" }
            ?: throw FERejected("清单通道不对")
        // The sequence must be positive, because shouldDownload treats it as the release order.
        val sequence = integer(m.opt("sequence"))?.takeIf { it > 0 }
            ?: throw FERejected("清单 sequence 不对")
        val feCommit = (m.opt("feCommit") as? String)?.takeIf { isCommit(it) }
            ?: throw FERejected("清单提交不对")
        val minShellApi = integer(m.opt("minShellApi"))?.takeIf { it >= 1 }
            ?: throw FERejected("清单 minShellApi 不对")
        val list = m.opt("files") as? JSONArray
            ?: throw FERejected("清单没有文件")
        if (list.length() == 0) throw FERejected("清单没有文件")

        // seen holds lowercased paths, so "Index.html" and "index.html" count as the same path.
        val seen = HashSet<String>()
        val files = ArrayList<FEFile>()
        for (i in 0 until list.length()) {
            val file = list.opt(i) as? JSONObject
                ?: throw FERejected("文件条目不对")
            val path = file.opt("path") as? String
            // 路径重复不分大小写
            if (path == null || !validPath(path)) throw FERejected("文件路径不合规：$path")
            if (!seen.add(path.lowercase())) throw FERejected("文件路径重复：$path")
            val sha256 = (file.opt("sha256") as? String)?.takeIf { SHA.matches(it) }
                ?: throw FERejected("文件哈希不对：$path")
            // Zero-byte files are allowed, and only negative or non-integer sizes are rejected.
            val size = integer(file.opt("size"))?.takeIf { it >= 0 }
                ?: throw FERejected("文件大小不对：$path")
            files.add(FEFile(path, sha256, size))
        }
        // The check runs against the lowercased set, so an entry "INDEX.HTML" also satisfies it.
        if ("index.html" !in seen) throw FERejected("清单里没有 index.html")

        // feSubject is optional. builtAt and contentSha256 default to "" and are not checked here.
        return FEManifest(
            format = 1,
            channel = channel,
            sequence = sequence,
            feCommit = feCommit,
            feSubject = m.opt("feSubject") as? String,
            builtAt = (m.opt("builtAt") as? String) ?: "",
            minShellApi = minShellApi.toInt(),
            contentSha256 = (m.opt("contentSha256") as? String) ?: "",
            files = files,
        )
    }

    /**
     * Needs a valid commit and an integer sequence of any sign, and gives null otherwise.
     */
    private fun version(value: Any?): FEVersion? {
        val obj = value as? JSONObject ?: return null
        val commit = (obj.opt("commit") as? String)?.takeIf { isCommit(it) } ?: return null
        val sequence = integer(obj.opt("sequence")) ?: return null
        return FEVersion(commit, sequence)
    }

    // 读盘上的状态文件。不合格或 shellVersion 不对一律当空，从头来。
    // 返回 (状态, 是否是新建的空状态)。
    fun readState(raw: Any?, shellVersion: String): Pair<FEState, Boolean> {
        val state = raw as? JSONObject
        // State written under another shellVersion is thrown away whole, as if none existed.
        if (state != null && integer(state.opt("format")) == 1L &&
            state.opt("shellVersion") == shellVersion) {
            // A malformed trial is dropped on its own, while the rest of the state is kept.
            val trial = (state.opt("trial") as? JSONObject)?.let {
                val t = (it.opt("commit") as? String)?.takeIf { c -> isCommit(c) }
                val a = integer(it.opt("attempts"))
                if (t == null || a == null) null else FETrial(t, a.toInt())
            }
            // Entries that are not valid commit ids are skipped, not rejected.
            val bad = (state.opt("bad") as? JSONArray)?.let { list ->
                (0 until list.length()).mapNotNull { (list.opt(it) as? String)?.takeIf(::isCommit) }
            } ?: emptyList()
            // At most the last 20 bad commits are kept, and a missing lastCheck becomes 0.
            val loaded = FEState(
                format = 1,
                shellVersion = shellVersion,
                active = version(state.opt("active")),
                previous = version(state.opt("previous")),
                pending = version(state.opt("pending")),
                trial = trial,
                bad = bad.takeLast(20),
                lastCheck = integer(state.opt("lastCheck")) ?: 0L,
            )
            return loaded to false
        }
        // true tells the caller this is a fresh empty state, not one loaded from disk.
        return FEState(shellVersion = shellVersion) to true
    }

    // 该不该拉这份清单下来验。null = 拉；其它 = 不拉的原因。
    fun shouldDownload(m: FEManifest, state: FEState, shellApi: Int = SHELL_API): String? {
        // The checks run in order, and the first matching reason is returned.
        if (m.minShellApi > shellApi) return "要外壳 ${m.minShellApi}，本机 $shellApi"
        if (m.feCommit in state.bad) return "这个提交在本机起不来过"
        if (m.feCommit == state.active?.commit || m.feCommit == state.pending?.commit) {
            return "已经有了"
        }
        // The manifest must beat both active and pending, with missing ones counting as 0. With
        // active 5 and pending 7, sequence 7 is refused and 8 gives null.
        if (m.sequence <= max(state.active?.sequence ?: 0L, state.pending?.sequence ?: 0L)) {
            return "不比本机的新"
        }
        return null
    }

    // 启动前结账：待装的上位、试太多次的退回上一版、盘上已没有的清掉。
    // 纯逻辑，文件存在性由调用方代为回答——这里不碰文件。
    fun beforeLoad(input: FEState, exists: (String) -> Boolean): Triple<FEState, String?, List<FEEvent>> {
        val events = mutableListOf<FEEvent>()
        var state = input

        // A pending version is promoted only if its files exist, and the old active becomes
        // previous. Its trial starts at 0 attempts and is raised to 1 further down in this same
        // call.
        state = state.pending?.let { pending ->
            if (exists(pending.commit)) {
                events.add(FEEvent("switched", pending.commit))
                state.copy(active = pending, previous = state.active, pending = null,
                           trial = FETrial(pending.commit, 0))
            } else {
                events.add(FEEvent("missing", pending.commit))
                state.copy(pending = null)
            }
        } ?: state

        // Dropping a missing previous here means the fallbacks below never land on a version
        // without files.
        state.previous?.let {
            if (!exists(it.commit)) state = state.copy(previous = null)
        }

        // previous has already been checked above, so a missing active falls back to a version
        // known to exist, or to null.
        state.active?.let {
            if (!exists(it.commit)) {
                events.add(FEEvent("missing", it.commit))
                state = state.copy(active = state.previous, previous = null, trial = null)
            }
        }

        // 试用记录不是当前版本的，作废
        state.trial?.let { if (it.commit != state.active?.commit) state = state.copy(trial = null) }

        // Each beforeLoad without booted adds one attempt. After a switch the count goes 1, then
        // 2, and the third load reverts. The reverted commit joins bad, without duplicates and
        // capped at 20, so shouldDownload refuses it later.
        state.trial?.let { trial ->
            if (trial.attempts >= MAX_TRIAL_ATTEMPTS) {
                val bad = if (trial.commit in state.bad) state.bad
                          else (state.bad + trial.commit).takeLast(20)
                val backTo = state.previous
                events.add(FEEvent("reverted", trial.commit, backTo?.commit))
                state = state.copy(active = backTo, previous = null, trial = null, bad = bad)
            } else {
                state = state.copy(trial = trial.copy(attempts = trial.attempts + 1))
            }
        }

        // The second value is the commit to load, or null when there is no active version.
        return Triple(state, state.active?.commit, events)
    }

    // 页面说起来了——试用记录作废，不动 bad。
    fun booted(s: FEState): FEState = s.copy(trial = null)

    /**
     * Lists the commits the state still points at, with duplicates collapsed. Commits in bad are
     * not included.
     */
    fun keepCommits(s: FEState): Set<String> =
        listOfNotNull(s.active?.commit, s.previous?.commit, s.pending?.commit).toSet()

    /**
     * Gives lowercase hex of the digest, two characters per byte, to match manifest sha256 values.
     */
    fun sha256(data: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(data)
            .joinToString("") { "%02x".format(it) }

    // 2^53-1，安全整数的上限
    private const val MAX_SAFE = 9007199254740991L
}
