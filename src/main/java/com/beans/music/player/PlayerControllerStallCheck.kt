/*
 * Delayed watchdog that fails a load still buffering near its start, unless a newer load or
 * another song has replaced it in the meantime.
 */
package com.beans.music.player

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import kotlinx.coroutines.delay

/** 12 秒后仍在缓冲且未开始播放时给出明确反馈（软播放失败）。 */
internal suspend fun PlayerController.stallCheck(generation: Int, song: Song) {
    delay(12000)
    if (generation != loadGeneration) return
    if (currentSong?.identityKey != song.identityKey) return
    // Less than one second of position counts as not yet started.
    if (engine.isBuffering && engine.positionMs < 1000) {
        BeansLogger.log("播放地址长时间未开始：${song.name}", LogLevel.WARN)
        handlePlaybackFailure(song, "播放地址长时间未响应")
    }
}
