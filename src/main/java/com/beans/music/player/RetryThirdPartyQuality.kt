/*
 * Re-resolves a third-party source at the next quality tier and records that tier's fallback chain
 * as tried for the song key. It then starts playback, or retries once more before failing.
 */
package com.beans.music.player

import com.beans.music.model.Song
import com.beans.music.model.ThirdPartyAudioQuality

/**
 * 第三方解析的跟进：按下一档音质重新解析，并把该档的回退链登记为本歌已尝试的音质；
 * 解析失败时再走一次重试，仍不行则落失败态。**只改写「正在加载当前这首歌」的状态**——
 * 歌已切走或换代后不起播、不切歌、不落失败态，只释放本轮重入标记。
 */
internal suspend fun PlayerController.retryThirdPartyQuality(
    song: Song,
    nextQ: ThirdPartyAudioQuality,
    excluded: Set<String>,
    key: String,
    generation: Int,
    resume: Double
) {
    // 传入排除集的快照。
    val fallback = resolveThirdParty(song, nextQ, excluded.toSet(), true)
    // 把新档的整条回退链登记为本歌已尝试的音质。
    attemptedThirdPartyQualities.getOrPut(key) { mutableSetOf() }
        .addAll(nextQ.fallbackChain.map { it.raw })
    // The tried set is updated before this check, so it grows even when the result is discarded.
    if (generation != loadGeneration || currentSong?.identityKey != key) {
        if (recoveryInFlightSongKey == key) recoveryInFlightSongKey = null
        return
    }
    recoveryInFlightSongKey = null
    if (fallback != null) setupPlayer(song, fallback.url, resume, true, fallback.quality, fallback.source)
    else if (!retryThirdPartyIfNeeded(null)) {
        finishUnrecoverableFailure(song, "第三方播放地址重试失败")
    }
}
