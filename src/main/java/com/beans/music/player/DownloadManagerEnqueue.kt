package com.beans.music.player

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.model.ThirdPartyAudioQuality
import kotlinx.coroutines.sync.withPermit

internal suspend fun enqueueDownload(
    song: Song,
    quality: ThirdPartyAudioQuality,
    silent: Boolean,
) {
    try {
        // The semaphore caps concurrent downloads; callers suspend here until a permit frees.
        DownloadManager.limiter.withPermit {
            // The delivered quality can be lower than requested, so the message reports the
            // quality actually received.
            DownloadManager.download(song, quality).onSuccess { (path, actual) ->
                val stored = song.copy(localPath = path)
                // Drops any earlier entry with the same identityKey so each song appears once,
                // newest first.
                DownloadManager.mutateDownloads { listOf(stored) + it.filterNot { d -> d.identityKey == song.identityKey } }
                LyricsRepository.save(song)
                if (silent) {
                    BeansLogger.log("自动缓存完成：${song.name}（${actual.displayName}）")
                } else {
                    ToastCenter.show(
                        if (actual != quality) "下载完成（已降级为 ${actual.displayName}）：${song.name}"
                        else "下载完成：${song.name}",
                    )
                }
            }.onFailure { e ->
                if (silent) BeansLogger.log("自动缓存失败：${song.name}｜${e.message}", level = LogLevel.WARN)
                else ToastCenter.show("下载失败：${song.name}｜${e.message}")
            }
        }
    } finally {
        // Runs on success, failure or cancellation, so the song never stays marked active.
        DownloadManager.unmarkActive(song.identityKey)
    }
}
