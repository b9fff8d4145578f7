/*
 * Prefetches the next queued song's audio into a cache folder once the current song has played
 * steadily, so that playback can later use a local file through take. start clears leftover files
 * and then follows the player state, starting a new watch each time the current song's identity
 * changes. collectLatest cancels the previous watch, and the cancellation branch in preload
 * deletes any half-written file. Finished files are recorded in the ready map by identityKey, and
 * only the current song's entry survives each clear.
 */
package com.beans.music.player

import com.beans.music.BeansApp
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.await
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * 预加载下一首歌。
 *
 * 当前曲目稳定播放超过 [START_AFTER_SECONDS] 后，就把下一首的文件下载到 cache/preload/。
 * 试听片段会被丢弃。默认开启。
 */
object Preloader {
    const val KEY = "beans.playback.preloadNext"
    private const val START_AFTER_SECONDS = 12.0
    /**
     * 80 MiB is 83,886,080 bytes. This limit is checked against the declared length and again
     * while the bytes are copied.
     */
    private const val MAX_BYTES = 80L * 1024 * 1024

    var enabled: Boolean
        get() = Prefs.bool(KEY, true)
        set(value) {
            // Turning preloading off deletes every cached file except the current song's entry.
            Prefs.putBool(KEY, value); if (!value) clearExcept(PlayerController.currentSong?.identityKey)
        }

    class Ready(val file: File, val label: String, val ext: String, val thirdParty: Boolean = false)

    /**
     * mkdirs runs on every access, so the folder exists again even after it has been removed.
     */
    private val dir: File get() = File(BeansApp.context.cacheDir, "preload").apply { mkdirs() }
    /**
     * A ConcurrentHashMap iterator is weakly consistent, so clearExcept can remove entries while
     * looping without a ConcurrentModificationException.
     */
    private val ready = ConcurrentHashMap<String, Ready>()
    /**
     * SupervisorJob keeps one failed child from cancelling the scope and its other work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun start() {
        // Wipes every file in the folder, including files from earlier runs.
        runCatching { dir.listFiles()?.forEach { it.delete() } }
        scope.launch {
            // The comparison uses identityKey, so state updates for the same song do not restart
            // watch. A null song cancels the old watch and starts nothing.
            PlayerController.state.map { it.currentSong }.distinctUntilChanged { a, b ->
                a?.identityKey == b?.identityKey
            }.collectLatest { song ->
                if (song != null) watch(song)
            }
        }
    }

    /** 取出预加载好的文件；文件不存在或为空时丢弃记录。 */
    fun take(song: Song): Ready? {
        if (!enabled) return null
        val r = ready[song.identityKey] ?: return null
        // A record whose file has vanished or is empty is dropped, so callers never receive an
        // unusable file.
        if (!r.file.exists() || r.file.length() <= 0) {
            ready.remove(song.identityKey); return null
        }
        return r
    }

    private fun clearExcept(key: String?) {
        for ((k, r) in ready) {
            if (k != key) { runCatching { r.file.delete() }; ready.remove(k) }
        }
    }

    /**
     * Never returns normally. It ends only when collectLatest cancels it.
     */
    private suspend fun watch(current: Song) {
        // 切到新歌：清掉上一首的预加载缓存。
        clearExcept(current.identityKey)
        // 等当前曲目稳定播放过阈值。
        while (true) {
            delay(1500)
            // While disabled, polling continues without starting a download.
            if (!enabled) continue
            val s = PlayerController.state.value
            // Example: playing, not buffering, progress 12.0 s passes the threshold, but 11.9 s
            // waits another 1.5 s.
            if (s.isPlaying && !s.isBuffering && PlayerController.getProgressSeconds() >= START_AFTER_SECONDS) break
        }
        BeansLogger.log(
            "预加载：${current.name} 已播稳，下一首=${PlayerController.peekNext()?.name ?: "无"}",
            LogLevel.DEBUG,
        )
        // Holds the key last tried, so a failed or unresolved download is not repeated every 4 s
        // while peekNext stays the same.
        var attempted: String? = null
        while (true) {
            if (enabled) {
                val next = PlayerController.peekNext()
                if (next != null && next.identityKey != attempted && next.identityKey != current.identityKey && needs(next)) {
                    attempted = next.identityKey
                    // Drops an earlier preload if the queue now points at a different song.
                    clearExcept(current.identityKey)
                    preload(next)
                }
            }
            delay(4000)
        }
    }

    private fun needs(song: Song): Boolean {
        if (song.source == SongSource.LOCAL || song.localPath != null) return false
        if (DownloadManager.isDownloaded(song)) return false
        // take also removes a stale record, so a broken entry is fetched again.
        if (take(song) != null) return false
        return true
    }

    private suspend fun preload(song: Song) {
        val key = song.identityKey
        // An unsigned hash keeps the name free of a minus sign. For example, a hash of -1 becomes
        // 4294967295.
        val part = File(dir, key.hashCode().toUInt().toString() + ".part")
        try {
            val src = PlayerController.resolveForPreload(song)
            if (src == null) {
                BeansLogger.log("预加载下一首：${song.name} 没解析到播放地址，到时候再正常加载", LogLevel.DEBUG)
                return
            }
            val started = System.currentTimeMillis()
            val saved = withContext(Dispatchers.IO) {
                val req = okhttp3.Request.Builder().url(src.url).apply {
                    PlayerController.headersFor(src.url, !src.isThirdParty).forEach { (k, v) -> header(k, v) }
                }.build()
                Http.withTimeout(180).newCall(req).await().use { resp ->
                    if (!resp.isSuccessful) throw Exception("HTTP ${resp.code}")
                    val body = resp.body ?: throw Exception("空响应")
                    val mime = body.contentType()?.toString()?.lowercase().orEmpty()
                    if ("text" in mime || "json" in mime || "html" in mime) throw Exception("返回内容不是音频")
                    // contentLength is -1 when the length is unknown. Such responses pass here and
                    // are limited by the copy loop instead.
                    if (body.contentLength() > MAX_BYTES) throw Exception("文件太大，不预加载")
                    val ext = when {
                        "flac" in mime -> "flac"; "mpeg" in mime || "mp3" in mime -> "mp3"; "mp4" in mime || "m4a" in mime -> "m4a"; "aac" in mime -> "aac"; "ogg" in mime -> "ogg"
                        else -> src.url.substringBefore('?').substringAfterLast('.', "").takeIf { it.length in 2..4 }?.lowercase() ?: "mp3"
                    }
                    body.byteStream().use { input -> FileOutputStream(part).use { out ->
                        val buf = ByteArray(64 * 1024); var total = 0L
                        // ensureActive lets cancellation stop the copy between chunks.
                        while (true) { coroutineContext.ensureActive(); val n = input.read(buf); if (n < 0) break; out.write(buf, 0, n); total += n; if (total > MAX_BYTES) throw Exception("文件太大，不预加载") }
                    } }
                    // Anything under 65,536 bytes is rejected.
                    if (part.length() < 64 * 1024) throw Exception("文件太小，可能不是完整音频")
                    if (DownloadManager.looksLikeClip(song, part.length())) throw Exception("只是试听片段")
                    val file = File(dir, key.hashCode().toUInt().toString() + "." + ext)
                    // The old final file is removed first, so renameTo does not collide with it.
                    file.delete()
                    if (!part.renameTo(file)) throw Exception("临时文件保存失败")
                    Ready(file, src.label, ext, src.isThirdParty)
                }
            }
            // The entry is published only after the rename succeeds, so take never sees a .part
            // file.
            ready[key] = saved
            BeansLogger.log("已预加载下一首：%s（%.1f MB，来源=%s，用时 %.1f 秒）".format(song.name, saved.file.length() / 1_048_576.0, src.label, (System.currentTimeMillis() - started) / 1000.0))
        } catch (e: CancellationException) {
            // The partial file is deleted and the exception rethrown, so cancellation still
            // propagates.
            part.delete(); throw e
        } catch (e: Exception) {
            // Other failures are only logged, and the song loads normally later.
            part.delete()
            BeansLogger.log("预加载下一首失败（到时候再正常加载）：${song.name}｜${e.message}", LogLevel.DEBUG)
        }
    }
}
