/*
 * Requests a QQ official URL at the next bitrate, then starts it. If no URL comes back, it
 * escalates to official retry, then third-party fallback, and finally records a failure.
 */
package com.beans.music.player

import com.beans.music.api.QQMusicApi
import com.beans.music.model.Song

/**
 * QQ 恢复的跟进：按下一档官方 br 请求新 url。**只改写「正在加载当前这首歌」的状态**：
 * 歌已切走或换代后不起播、不切歌、不落失败态，只释放本轮重入标记。
 */
internal suspend fun PlayerController.retryQQOfficialSongUrl(
    generation: Int,
    key: String,
    song: Song,
    resume: Double,
    mid: String,
    nextBR: String
) {
    val url = runCatching { QQMusicApi.songURL(mid, song.qqMediaMid, nextBR) }.getOrNull()
    // The request suspends, so this rechecks that both the load and the song are still current.
    if (generation != loadGeneration || currentSong?.identityKey != key) {
        if (recoveryInFlightSongKey == key) recoveryInFlightSongKey = null
        return
    }
    recoveryInFlightSongKey = null
    // Official URLs start with the third-party flag off and no quality.
    if (url != null) setupPlayer(song, url, resume, false, null, "官方")
    else if (!retryQQOfficialIfNeeded()) {
        if (!fallbackQQToThirdPartyIfNeeded() ) {
            finishUnrecoverableFailure(song, "QQ 官方音质均不可播放")
        }
    }
}
