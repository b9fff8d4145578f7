/*
 * Schedules a delayed automatic skip past a song whose load ended in a final failure.
 */
package com.beans.music.player

import com.beans.music.model.Song
import kotlinx.coroutines.delay

/**
 * 等待 10 秒后若当前仍停在本世代失败歌，自动切到下一首。
 * 歌已切走 / 有更新世代 / [finalizedFailureSongKey] 已不是这首歌时都不切歌。
 */
internal suspend fun PlayerController.awaitAndSkipFailedSong(generation: Int, song: Song) {
    delay(10_000L)
    // Any newer load, song change or cleared failure key cancels the skip.
    if (generation == loadGeneration &&
        currentSong?.identityKey == song.identityKey &&
        finalizedFailureSongKey == song.identityKey
    ) next(false)
}
