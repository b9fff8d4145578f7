/*
 * Resolves a playable stream URL for a song by running an LX user script inside a QuickJS runtime
 * and sniffing a URL out of whatever the script returns. resolve builds a musicInfo object and
 * merges lxInfo fields into it. It wraps that in an action=musicUrl payload, obtains a cached or
 * freshly initialised runtime on the single engine thread, invokes the request with a timeout,
 * then filters the extracted URL by host and maps the reported quality. The runtime cache and the
 * loader flag are shared state, touched from code posted to or run on executor. ensureLoader must
 * succeed before any runtime is created.
 */
package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.sync.LxMusicInfo
import com.whl.quickjs.android.QuickJSLoader
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

/**
 * LX 脚本宿主：在进程内 QuickJS 沙箱（[QuickJSLoader]）里跑 LX 用户脚本，为第三方源解析直链。
 *
 * 持有每源 [LXScriptRuntime] 缓存；脚本引擎的全部调用经 [dispatcher] 串行，
 * 与沙箱的单线程契约对齐。`lxInfo`（同步保留的洛雪元数据）会归并进 `musicInfo`。
 */
object LXScriptSourceRunner {
    private const val TAG = "BeansLX"

    /** 普通（不开链）invokeRequest 的截止时限。 */
    const val INVOKE_TIMEOUT_MS: Long = 12_000

    /** 开链（[fallbackQualities] 非空）invokeRequest 的截止时限。 */
    const val CHAIN_TIMEOUT_MS: Long = 18_000

    /** 顺链字段（`info.fallbackTypes`）的标记串。 */
    const val CHAIN_MARK: String = "tuoz1:fallbackTypes"

    /**
     * 引擎独占单线程执行器（守护线程）。`invokeRequest` 内的同步阻塞只卡住这一条线程；
     * 串行保证与沙箱的单线程契约。线程栈加大到 8MB，供解释大脚本使用。
     */
    internal val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { r ->
            Thread(null, r, "Beans-LXScript", 8L * 1024 * 1024).apply { isDaemon = true }
        }
    /**
     * Because this wraps executor itself, work run through withContext(dispatcher) and tasks
     * posted by invalidate share one thread and never overlap.
     */
    internal val dispatcher: CoroutineDispatcher = executor.asCoroutineDispatcher()

    /** `sourceID|脚本 hash` → runtime（★ 仅在 [executor] 上访问）。 */
    internal val cache: HashMap<String, LXScriptRuntime> = HashMap()
    /**
     * Set only by ensureLoader and never reset, so QuickJSLoader.init runs once after its first
     * success.
     */
    private var loaderReady = false

    /** 嗅探直链的常见路径。**[urlPaths] 顺序即命中优先级**。 */
    private val urlPaths = listOf(
        "musicUrl", "musicurl", "music", "url", "play_url", "playUrl", "src",
        "audioUrl", "audio_url", "link", "purl",
        "data.url", "data.musicUrl", "data.musicurl", "data.music", "data.play_url",
        "data.playUrl", "data.src", "data.audioUrl", "data.audio_url", "data.link",
        "result.url", "result.musicUrl", "result.musicurl", "result.music", "result.play_url",
        "result.playUrl", "result.src", "result.audioUrl", "result.link",
    )

    /**
     * 按 [quality] 向 LX 脚本请求指定音质的直链。失败/命中排除主机 → null。
     */
    suspend fun resolve(
        source: ThirdPartySource,
        script: String,
        songSource: SongSource,
        songID: String,
        qqMid: String? = null,
        qqMediaMid: String? = null,
        kugouID: String? = null,
        name: String,
        artists: String,
        quality: String,
        excludedHosts: Set<String>,
        lxInfo: String? = null,
        durationSec: Double = 0.0,
        fallbackQualities: List<String>? = null,
        refresh: Boolean = false,
    ): UnblockService.Resolved? {
        val musicInfo = musicInfoPayload(
            songSource, songID, qqMid, qqMediaMid, kugouID, name, artists, durationSec,
        )
        // Non-null, non-empty values from the preserved metadata overwrite the generated defaults.
        // A non-empty album replaces the "" placeholder, but an empty string or JSON null from
        // lxInfo leaves the generated value in place.
        LxMusicInfo.parse(lxInfo)?.let { info ->
            val old = LxMusicInfo.oldMusicInfo(info)
            for (key in old.keys()) {
                val value = old.get(key)
                if (value != JSONObject.NULL && !(value is String && value.isEmpty())) {
                    musicInfo.put(key, value)
                }
            }
        }
        val infoObj = JSONObject()
            .put("type", quality)
            .put("musicInfo", musicInfo)
        // Any non-null list, including an empty one, adds these fields and also selects
        // CHAIN_TIMEOUT_MS below.
        if (fallbackQualities != null) {
            // 顺链：附带 `info.fallbackTypes` 与 `info.refresh`。
            infoObj.put("fallbackTypes", JSONArray(fallbackQualities))
            infoObj.put("refresh", refresh)
        }
        val payload = JSONObject()
            .put("action", "musicUrl")
            .put("source", providerCode(songSource))
            .put("info", infoObj)

        // Null here means QuickJS could not be loaded or the script failed to initialise; either
        // way resolve gives up with null.
        val runtime = withContext(dispatcher) { runtimeFor(source, script) } ?: return null
        val raw = runtime.invokeRequest(payload, if (fallbackQualities != null) CHAIN_TIMEOUT_MS else INVOKE_TIMEOUT_MS) ?: return null
        val urlString = extractURLString(raw) ?: return null
        // Strings that OkHttp cannot parse as an http(s) URL are dropped. Protocol-relative links
        // were already prefixed with https: during extraction.
        val url = urlString.toHttpUrlOrNull() ?: return null
        val host = url.host.lowercase()
        // The lowercased host is matched exactly against the set, so a subdomain is excluded only
        // if it is listed itself, and set entries must be lowercase to match.
        if (host.isNotEmpty() && excludedHosts.contains(host)) return null
        // The script may report the quality it actually delivered, for example "flac" when "320k"
        // was asked. A type that fromSourceValue does not recognise falls back to KB320.
        val actual = (raw as? JSONObject)?.optString("type")?.takeIf { it.isNotEmpty() } ?: quality
        return UnblockService.Resolved(
            urlString,
            source.name,
            ThirdPartyAudioQuality.fromSourceValue(actual) ?: ThirdPartyAudioQuality.KB320,
        )
    }

    /**
     * 该脚本源已缓存 runtime 上报的 inited 源信息；无缓存返回 null。
     */
    suspend fun initedSources(sourceID: String): Map<String, List<String>>? = withContext(dispatcher) {
        // runtimeFor keeps at most one entry per source id, so the first prefix match is normally
        // the only one. The trailing "|" stops id "a" from matching "ab|…".
        cache.entries.firstOrNull { it.key.startsWith("$sourceID|") }?.value?.initedSources
    }

    /**
     * 丢弃并销毁本源（[sourceID] 为 null 时为全部）的缓存 runtime。投到 [executor] 执行，不阻塞调用线程。
     */
    fun invalidate(sourceID: String? = null) {
        executor.execute {
            // Matching keys are copied into a list first, so removing entries does not modify the
            // map while its key set is being iterated.
            cache.keys.filter { sourceID == null || it.startsWith("$sourceID|") }.forEach {
                cache.remove(it)?.destroy()
            }
        }
    }

    /** 取缓存 runtime（脚本 hash 变更即重建），未缓存则冷加载并初始化。★ 仅在 [executor] 上调用。 */
    private fun runtimeFor(source: ThirdPartySource, script: String): LXScriptRuntime? {
        // String.hashCode of the script text is part of the key, so editing the script yields a
        // new key and forces a rebuild.
        val key = "${source.id}|${script.hashCode()}"
        // A cached runtime that is no longer alive is dropped from the cache, and a new one is
        // built below.
        cache[key]?.let { if (it.isAlive) return it else cache.remove(key) }
        if (!ensureLoader()) return null
        // Runtimes of the same source under an older script hash are destroyed here, which keeps
        // one live runtime per source.
        cache.filter { it.key.startsWith("${source.id}|") }.keys.forEach { cache.remove(it)?.destroy() }
        val runtime = LXScriptRuntime(source.id, source.name)
        // On failed initialisation nothing is cached, so the next resolve call retries from
        // scratch.
        if (!runtime.initialize(source, script)) {
            runtime.destroy()
            return null
        }
        cache[key] = runtime
        return runtime
    }

    /** 首次需要 QuickJS 时加载一次；失败记日志并返回 false。 */
    private fun ensureLoader(): Boolean {
        if (loaderReady) return true
        // Throwable is caught so native load errors such as UnsatisfiedLinkError are also turned
        // into false; the flag stays false and a later call tries again.
        return try {
            QuickJSLoader.init()
            loaderReady = true
            true
        } catch (t: Throwable) {
            BeansLogger.log("QuickJS 加载失败：${t.message ?: t}", LogLevel.ERROR)
            false
        }
    }

    /** action=musicUrl 请求的 `info.musicInfo`：多别名 id + name/singer + 元数据默认值。 */
    private fun musicInfoPayload(
        songSource: SongSource,
        songID: String,
        qqMid: String?,
        qqMediaMid: String?,
        kugouID: String?,
        name: String,
        artists: String,
        durationSec: Double = 0.0,
    ): JSONObject {
        val cleanQQMid = qqMid?.trim()
        val cleanQQMediaMid = qqMediaMid?.trim()
        // For QQ the trimmed qqMid wins over songID. A blank qqMid trims to "" and is still used,
        // because only null falls back.
        val mid = if (songSource == SongSource.QQ) cleanQQMid ?: songID else songID
        val hash = if (songSource == SongSource.KUGOU) kugouID ?: songID else songID
        // "A / B&C,," splits into ["A","B","C"]; surrounding spaces are trimmed and empty pieces
        // dropped.
        val artistList = JSONArray().also { arr ->
            artists.split('/', '&', ',').map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { arr.put(it) }
        }
        // The same ids are written under many alias field names, so the script finds them under
        // whichever name it reads. interval is mm:ss from the whole seconds, e.g. 245.7 → 245 →
        // "04:05"; durations under one second give "".
        return JSONObject()
            .put("id", songID)
            .put("songId", songID)
            .put("musicId", mid)
            .put("musicrid", songID)
            .put("mid", cleanQQMid ?: mid)
            .put("songmid", cleanQQMid ?: mid)
            .put("mediaId", cleanQQMediaMid ?: mid)
            .put("media_mid", cleanQQMediaMid ?: mid)
            .put("mediaMid", cleanQQMediaMid ?: mid)
            .put("strMediaMid", cleanQQMediaMid ?: mid)
            .put("copyrightId", songID)
            .put("contentId", songID)
            .put("hash", hash)
            .put("rid", songID)
            .put("name", name)
            .put("songName", name)
            .put("singer", artists)
            .put("artist", artists)
            .put("artists", artistList)
            .put("source", providerCode(songSource))
            .put("album", "")
            .put("albumName", "")
            .put("albumId", "")
            .put("albumAudioId", "")
            .put("interval", if (durationSec.toInt() > 0) "%02d:%02d".format(durationSec.toInt() / 60, durationSec.toInt() % 60) else "")
            .put("_types", JSONObject())
            .put("meta", JSONObject())
    }

    private fun providerCode(source: SongSource): String = source.providerCode

    /**
     * 从脚本返回值提取直链字符串：递归结构化提取，兼容嵌套在 `data.url` 等层级的响应。
     */
    internal fun extractURLString(raw: Any?): String? = when (raw) {
        is String -> {
            val v = raw.trim()
            when {
                v.startsWith("http://") || v.startsWith("https://") -> v
                v.startsWith("//") -> "https:$v"
                // JSON 形态的字符串响应：解析后再嗅探
                v.startsWith("{") || v.startsWith("[") -> {
                    // Malformed JSON, or JSON that parses to a bare scalar, yields null rather
                    // than throwing.
                    val parsed = runCatching { JSONTokener(v).nextValue() }.getOrNull()
                    if (parsed is JSONObject || parsed is JSONArray) extractURLString(parsed) else null
                }
                else -> null
            }
        }
        is JSONArray -> (0 until raw.length()).firstNotNullOfOrNull { extractURLString(raw.opt(it)) }
        is JSONObject -> {
            // Paths are tried in urlPaths order, and the first one whose value yields a URL wins.
            // A value that is itself a JSON string, array or object is searched recursively.
            for (path in urlPaths) {
                val value = UnblockService.valueAtPath(raw, path) ?: continue
                extractURLString(value)?.let { return it }
            }
            // If no known path matched, common wrapper keys are descended recursively. This finds
            // deeper nesting such as response.body.url.
            for (key in listOf("data", "result", "response", "body", "payload", "musicInfo")) {
                if (raw.has(key)) extractURLString(raw.opt(key))?.let { return it }
            }
            // No candidate anywhere in the object produced a URL.
            null
        }
        else -> null
    }
}
