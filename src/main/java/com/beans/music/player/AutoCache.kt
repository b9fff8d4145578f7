/*
 * Watches the player's current song and caches it as a full file once, after it has played past 20
 * seconds without buffering and is in the local library. start launches a lyrics backfill and the
 * song watcher, and collectLatest cancels the previous watch whenever the song's identityKey
 * changes.
 */
package com.beans.music.player

import com.beans.music.core.BeansLogger
import com.beans.music.model.Song
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * "播放中自动下载音乐" 能力。开关见 DownloadManager.autoCache。
 *
 * 在播放稳定（20s）且歌曲在歌单里时，自动缓存为完整文件。
 */
object AutoCache {

    /** 播放稳定多久才开始自动缓存。 */
    private const val LISTEN_SECONDS = 20.0

    /**
     * SupervisorJob keeps a failed child, such as the backfill, from cancelling the watcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun start() {
        // 启动 30 秒后给已下载的歌补歌词
        scope.launch(Dispatchers.IO) {
            kotlinx.coroutines.delay(30_000)
            LyricsRepository.backfill(DownloadManager.downloads.value)
        }

        scope.launch {
            PlayerController.state
                .map { it.currentSong }
                .distinctUntilChanged { a, b -> a?.identityKey == b?.identityKey }
                .collectLatest { song ->
                    if (song != null) watch(song)
                }
        }
    }

    suspend fun watch(song: Song) {
        if (song.localPath != null) return

        while (true) {
            kotlinx.coroutines.delay(2_000)
            // While the switch is off the loop keeps polling every 2 seconds, so turning it on
            // mid-song still caches.
            if (!DownloadManager.autoCache) continue
            val st = PlayerController.state.value

            // 条件：在播 + 没在缓冲 + 听了够久 + 还没存完整 + 在歌单里
            if (!st.isPlaying || st.isBuffering) continue
            if (PlayerController.getProgressSeconds() < LISTEN_SECONDS) continue
            if (DownloadManager.isDownloaded(song)) return  // 已缓存完整，无事可做
            // Songs outside the library are checked again after 5 seconds in total, since they may
            // be added later.
            if (!LocalLibraryStore.containsSong(song)) { kotlinx.coroutines.delay(3_000); continue }

            // 已经预加载过就复用临时文件，否则另起一份下载
            BeansLogger.log("自动缓存：${song.name}（在歌单里，已听 20 秒）")
            // Both branches end the loop, so a watch caches its song once at most.
            val pre = Preloader.take(song)
            if (pre != null) DownloadManager.adoptFile(song, pre.file, pre.ext)
            else DownloadManager.enqueue(song, autoDownload = true)
            return
        }
    }
}
