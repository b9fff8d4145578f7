/*
 * Resolves a third-party source for a QQ song at the current quality, then starts it or records a
 * final failure.
 */
package com.beans.music.player

import com.beans.music.model.Song
import com.beans.music.model.ThirdPartyAudioQuality

/**
 * QQ 官方音质不可用时，尝试第三方解析兜底。只改写「正在加载当前这首歌」的状态：
 * 歌已切走或换代后不起播、不落失败态，只释放本轮重入标记。
 */
internal suspend fun PlayerController.resumeQQThirdPartyFallback(
    song: Song,
    generation: Int,
    key: String,
    resume: Double
) {
    val fallback = resolveQQThirdParty(song, ThirdPartyAudioQuality.current, emptySet())
    // When stale, the in-flight marker is cleared only if it still belongs to this key, so a newer
    // recovery keeps its own marker.
    if (generation != loadGeneration || currentSong?.identityKey != key) {
        if (recoveryInFlightSongKey == key) recoveryInFlightSongKey = null
        return
    }
    recoveryInFlightSongKey = null
    if (fallback != null) {
        setupPlayer(song, fallback.url, resume, true, fallback.quality, fallback.source)
    } else {
        finishUnrecoverableFailure(song, "QQ 第三方解析失败")
    }
}
