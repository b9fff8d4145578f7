/*
 * Keeps a member-only source script cached on disk and in memory and refreshes it in the
 * background. source() lazily parses the cached file into the shared cached field, and
 * activeSource() hands it out only while enabled is on and the account is VIP. refreshIfNeeded()
 * runs on the IO dispatcher, throttles by stored fetch time and app version code, and replaces the
 * file and memory copy only after a new script parses. clear() drops both copies and the fetch
 * time.
 */
package com.beans.music.source

import com.beans.music.BeansApp
import com.beans.music.BuildConfig
import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 「内置源」—— tuoz1 整合源脚本由服务器下发、本地缓存,只给会员用;
 * 非会员或服务器确认不是会员(403)时删除本地副本。
 * 实际取直链时就是在普通第三方脚本引擎里跑这份脚本。
 */
object BuiltinSource {
    const val ID = "TUOZ1-BUILTIN-SOURCE"
    const val NAME = "tuoz1 整合音源"

    /** 刷新间隔:3 小时。 */
    private const val REFRESH_INTERVAL_MS = 3 * 60 * 60 * 1000L

    private const val ENABLED_KEY = "beans.builtinSource.enabled"
    private const val LAST_FETCH_KEY = "beans.builtinSource.lastFetch"
    /** 上次成功更新时用的 APP 版本号 —— 变了就不管节流重新更新一次。 */
    private const val LAST_FETCH_APP_KEY = "beans.builtinSource.lastFetchApp"

    /** 内置源开关,默认开。 */
    var enabled: Boolean
        get() = Prefs.bool(ENABLED_KEY, true)
        set(v) = Prefs.putBool(ENABLED_KEY, v)

    /** 内存缓存;null 表示还没从本地文件加载出可用脚本。 */
    @Volatile
    private var cached: ThirdPartySource? = null

    /** 本地缓存的内置源脚本文件。 */
    private val cacheFile get() = File(BeansApp.context.filesDir, "builtin-source.js")

    /** 给直链用的运行时源,只在开关开着且是会员时才有。 */
    fun activeSource(): ThirdPartySource? = if (enabled && AccountManager.isVip()) source() else null

    /** 拿缓存脚本,纯本地读(不走网络)。 */
    fun source(): ThirdPartySource? {
        // A non-null memory copy is returned without checking that the file still exists, so
        // clear() must reset cached as well as delete the file.
        cached?.let { return it }
        val script = runCatching {
            (cacheFile.takeIf { it.exists() }?.readText())
        }.getOrNull() ?: return null
        // A script that fails to parse leaves cached null, so every later call reads and parses
        // the file again.
        return build(script)?.also { cached = it }
    }

    /** 内置源脚本里 `@version` 字段值,拿不到就 null。 */
    fun version(): String? = source()?.script?.let { s ->
        Regex("@version\\s+(\\S+)").find(s)?.groupValues?.get(1)
    }

    /** 用普通第三方源的导入解析器解析脚本,固定 id/name、默认开。失败返回 null。 */
    private fun build(script: String): ThirdPartySource? = runCatching {
        // Only the first entry the parser yields is used, and its id and name are overwritten with
        // the fixed constants.
        ThirdPartySourceImportParser.parse(script, NAME).firstOrNull()
    }.getOrNull()?.copy(id = ID, name = NAME, enabled = true)

    /** 清掉内存和本地的缓存脚本,并重置上次拉取时间。 */
    fun clear() { cached = null; runCatching { cacheFile.delete() }; Prefs.remove(LAST_FETCH_KEY) }

    /**
     * 后台静默更新内置源脚本,带本机缓存指纹:
     *  - [force] = false 时按 [REFRESH_INTERVAL_MS] 节流;APP 版本变了或本地没有脚本文件时不节流;
     *  - 服务器回 403 时删除本地副本并刷新会员状态,其他错误只记日志、留用本机副本;
     *  - 整个拉取 / 写磁盘放 IO 线程。
     */
    suspend fun refreshIfNeeded(force: Boolean = false): Unit = withContext(Dispatchers.IO) {
        // 非会员不保留内置源脚本。
        if (!AccountManager.isVip()) { if (cacheFile.exists()) clear(); return@withContext }
        // Loaded first so activeSource() has a script even when the network fetch below fails.
        source()  // 先把本地缓存加载进内存
        val last = Prefs.string(LAST_FETCH_KEY)?.toLongOrNull() ?: 0L
        // APP 版本号变了 = 新版 APK → 无论节流强制重新更新一次。
        val appVer = BuildConfig.VERSION_CODE.toString()
        val upgraded = Prefs.string(LAST_FETCH_APP_KEY) != appVer
        // Example: forced is false, the version code is unchanged, the file exists and the last
        // fetch was 2 hours ago, which is below 10,800,000 ms, so it returns. After 3 hours and 1
        // minute it fetches.
        if (!force && !upgraded && cacheFile.exists() && (System.currentTimeMillis() - last) < REFRESH_INTERVAL_MS) return@withContext
        // A missing or unreadable file sends an empty fingerprint.
        val have = runCatching { sha256(cacheFile.readText()) }.getOrDefault("")
        try {
            val body = AccountManager.builtinSource(have)  // null 表示不用更新;否则第二项是脚本内容
            if (body != null) {
                val (_, script) = body
                // Parsing before writing keeps an unparseable script off disk. The thrown error is
                // logged as an update failure, and the fetch time is not updated.
                val source = build(script) ?: throw Exception("脚本解析失败")
                val tmp = File(cacheFile.path + ".tmp")
                tmp.writeText(script)
                // If the first rename fails, the old file is deleted and the rename is tried once
                // more.
                if (!tmp.renameTo(cacheFile)) { cacheFile.delete(); tmp.renameTo(cacheFile) }
                cached = source
                BeansLogger.log("内置音源已更新到 " + (version() ?: "最新"), LogLevel.INFO)
            }
            // This is also written when body is null, so a "no update" reply restarts the 3-hour
            // throttle.
            Prefs.putString(LAST_FETCH_KEY, System.currentTimeMillis().toString())
            Prefs.putString(LAST_FETCH_APP_KEY, appVer)
        } catch (t: Throwable) {
            // Any error that is not an AccountException gets status 0, so it only reaches the log
            // branch.
            val status = (t as? AccountManager.AccountException)?.status ?: 0
            if (!AccountManager.handleAuthFailure(t)) {
                if (status == 403) { clear(); BeansLogger.log("服务器确认不是会员，已删除本机的内置音源", LogLevel.WARN); AccountManager.refreshVip() }
                else BeansLogger.log("内置音源更新失败（继续用本机副本）：${t.message}", LogLevel.WARN)
            }
        }
    }

    /** SHA-256 hex,作缓存指纹用。 */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
}
