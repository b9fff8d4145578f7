/*
 * Resolves a playback source and either starts the player with it or records an unrecoverable
 * failure. The failure message depends on the song's source and the user's VIP status.
 */
package com.beans.music.player

import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import com.beans.music.model.SongSource

/**
 * 加载播放：解析播放源（[resolvePlayback]）→ [setupPlayer] 起播。
 * 解析失败按会员状态落失败文案。
 */
internal suspend fun PlayerController.loadCurrentPlayback(
    song: Song,
    forceKugouStandard: Boolean,
    generation: Int,
    key: String,
    initial: Double
) {
    val src = resolvePlayback(song, forceKugouStandard, true)
    // Resolving suspends, so if a newer load started meanwhile this result is stale and is dropped
    // without touching any state.
    if (generation != loadGeneration) return

    if (src == null) {
        BeansLogger.log("播放失败：${song.name} 解析播放地址失败", LogLevel.ERROR)
        // 非会员对非 B 站曲源才提示 VIP。
        val detail = if (song.source != SongSource.BILIBILI && !AccountManager.isVip())
            "这首歌需要会员才能播放，去「我的 → 会员中心」开通" else "播放失败，暂时拿不到播放地址，请稍后重试或切换其他歌曲"
        finishUnrecoverableFailure(song, "解析播放地址失败", detail)
        return
    }

    if (!src.isThirdParty && src.qqAttempted.isNotEmpty()) {
        // Merges into the existing set rather than replacing it, so bitrates from earlier attempts
        // for this key are kept.
        attemptedQQOfficialBRs.getOrPut(key) { mutableSetOf() }.addAll(src.qqAttempted)
    }

    setupPlayer(song, src.url, initial, src.isThirdParty, src.tpQuality, src.label)
}
