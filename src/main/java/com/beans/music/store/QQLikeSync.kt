/*
 * Pushes local like changes one way, to the QQ Music liked list. Local changes go into an
 * unbounded channel that one coroutine, started when the object is first used, drains in order, so
 * batches are sent one at a time. syncAllLove skips that queue and pushes the whole love playlist
 * directly in 20-song slices. Both paths run through push, which maps each song to a QQ song,
 * removes duplicates, sends them in groups of 20 and counts successes, misses and failures.
 */
package com.beans.music.store

import com.beans.music.api.QQMusicApi
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel

/**
 * 把本地红心同步到 QQ 音乐「我喜欢」（单向：本地 → QQ）。
 *
 * - 本地喜欢状态变化时排队，按顺序串行推送
 * - 也可以把整张「我的收藏」补推一遍（syncAllLove）
 */
object QQLikeSync {

    data class Result(val ok: Int, val missed: Int, val failed: Int)

    const val KEY = "beans.qq.syncLikes"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 不限容量，按入队顺序串行推送
    private val queue = Channel<Pair<List<Song>, Boolean>>(capacity = Channel.UNLIMITED)
    init {
        scope.launch {
            for ((songs, liked) in queue) {
                // runCatching keeps one failing batch from ending the loop, which would stop every
                // later sync.
                runCatching { process(songs, liked) }
                    .onFailure { BeansLogger.log("同步红心到 QQ 失败：${it.message}", LogLevel.WARN) }
            }
        }
    }

    /** 自动同步开关，默认打开；不影响 syncAllLove */
    var enabled: Boolean
        get() = Prefs.bool(KEY, def = true)
        set(v) = Prefs.putBool(KEY, v)

    /** 本地喜欢状态变化时调用；开关打开且 QQ 已登录才入队。 */
    fun onLocalChange(songs: List<Song>, liked: Boolean) {
        if (songs.isEmpty() || !enabled) return
        if (!QQMusicAuth.isLoggedIn.value) return
        // The enabled and login checks apply when a change is queued, not when it is sent; trySend
        // on an unlimited channel does not suspend.
        queue.trySend(songs to liked)
    }

    private suspend fun process(songs: List<Song>, liked: Boolean) {
        // Songs past the first 100 are dropped, not queued again.
        val r = push(songs.take(100), liked)   // 一次最多处理 100 首
        // A failure toast wins over a not-found toast, which only shows when nothing succeeded.
        if (r.failed > 0) ToastCenter.show(
            "红心没能同步到 QQ「我喜欢」（QQ 拒绝了 ${r.failed} 首），可以在「我的 → 运行日志」里看原因",
        )
        else if (r.missed > 0 && r.ok == 0) ToastCenter.show("这首歌在 QQ 音乐上没找到，没同步到 QQ「我喜欢」")
    }

    /** 把本地「我的收藏」整张歌单推到 QQ「我喜欢」（不看 enabled 开关），
     * 每 20 首一批，并回报进度。
     */
    suspend fun syncAllLove(onProgress: (done: Int, total: Int) -> Unit = { _, _ -> }): Result {
        val pl = LocalLibraryStore.playlists.value.firstOrNull { it.id == LocalLibraryStore.LOVE_ID }
        // With no love playlist the song list is empty, so the result is all zeros and still gets
        // logged.
        val songs = pl?.songs.orEmpty()
        var okAll = 0; var missAll = 0; var failAll = 0
        songs.chunked(20).forEachIndexed { i, chunk ->
            val r = push(chunk, liked = true)
            okAll += r.ok; missAll += r.missed; failAll += r.failed
            // With 45 songs the reported progress is 20, 40, then 45 of 45.
            onProgress(minOf((i + 1) * 20, songs.size), songs.size)
        }
        BeansLogger.log("补同步「我的收藏」到 QQ「我喜欢」：共 ${songs.size} 首，成功 $okAll，没找到 $missAll，失败 $failAll", LogLevel.INFO)
        return Result(okAll, missAll, failAll)
    }

    // 一次性批量处理；liked = true 加入喜欢列表，false 移出喜欢列表
    private suspend fun push(songs: List<Song>, liked: Boolean): Result {
        val resolved = mutableListOf<Song>()
        var miss = 0
        for (s in songs) {
            // Each non-QQ song waits 300 ms after its lookup, so 20 such songs take at least 6
            // seconds.
            val q = resolve(s)
            if (q == null) miss++ else resolved += q
            // 非 QQ 源的歌每首处理完后等 300ms
            if (s.source != SongSource.QQ) delay(300)
        }
        var ok = 0; var fail = 0
        // 按 qqMid 去重，没有 mid 时退回 id
        val byMid = resolved.distinctBy { it.qqMid ?: it.id.toString() }
        for (chunk in byMid.chunked(20)) {
            val isOk = runCatching { QQMusicApi.likeSongs(chunk, liked = liked) }.getOrDefault(false)
            // A group counts as a whole; if likeSongs throws, all of its songs count as failed.
            if (isOk) ok += chunk.size else fail += chunk.size
        }
        BeansLogger.log(
            "红心同步到 QQ「我喜欢」：${if (liked) "收藏" else "取消"} ${songs.size} 首，成功 $ok 首" +
                (if (miss > 0) "，${miss} 首在 QQ 上没找到" else "") +
                (if (fail > 0) "，${fail} 首 QQ 没接受" else ""),
            if (fail == 0 && (ok > 0 || resolved.isEmpty())) LogLevel.INFO else LogLevel.WARN,
        )
        return Result(ok, miss, fail)
    }

    /** QQ 源且 id 在 1..0xFFFFFFFF 内的歌直接用，其余去 QQ 找同一首；找不到返回 null */
    suspend fun resolve(song: Song): Song? {
        // QQ songs with an id in this range are used as they are, with no network lookup.
        if (song.source == SongSource.QQ && song.id in 1L..0xFFFFFFFFL) return song
        return QQMusicApi.findSameSong(song)
    }
}
