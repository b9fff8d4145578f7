/*
 * Resolves a playable URL for one song by walking a bitrate ladder through vkeyURL, while reading
 * and updating shared QQMusicApi state (regionBlocked, regionStrikes, lastVkeyResult,
 * expiryChecked). The ladder is the requested br followed by the fixed fallbacks, passed through
 * distinctOrdered. The first non-null URL wins, and a 104003 result ends the walk after at most
 * one credential-recovery retry.
 */
package com.beans.music.api

import com.beans.music.model.BeansAudioQuality

// 请求音质之后依次尝试的固定降档阶梯。
private val QQ_FALLBACK_BRS = listOf("F000", "M800", "M500", "C400")

/**
 * 取指定音质的播放 URL：先试请求音质对应的 br，再按固定阶梯依次降档。
 * - 任一 br 取到 URL 即清零 `regionStrikes` 并返回。
 * - 遇 `104003` 拒绝时，已登录且本进程尚未检查过过期的，尝试一次 `auth.recoverIfExpired()`；
 *   恢复成功且 loginKey 已变化则用新凭据重试当前 br，否则记一次区域拒绝并返回 null。
 * - 已判定区域封禁时直接返回 null。
 */
internal suspend fun fetchSongURLResult(songmid: String,
            mediaMid: String?,
            quality: BeansAudioQuality
            ): QQMusicApi.SongURLResult? {
    with(QQMusicApi) {
        val loggedIn = auth.loggedIn
        // Guests request with uin "0" and an empty loginKey, and these values are captured once
        // before the loop.
        val uin = if (loggedIn) auth.uin else "0"
        val loginKey = if (loggedIn) auth.loginKey else ""
        val guid = deviceGuid

        if (regionBlocked) return null

        val mid = resolveMediaMid(songmid, mediaMid)
        val requestedBR = qqBR(quality)
        val ladder = distinctOrdered(listOf(requestedBR) + QQ_FALLBACK_BRS)
        val tried = mutableListOf<String>()

        for (br in ladder) {
            tried.add(br)
            // This is cleared before each call so that a 104003 left from an earlier br is not
            // read as this br's outcome.
            lastVkeyResult = null
            val u = vkeyURL(songmid, mid, br, uin, loginKey, guid)
            if (u != null) {
                regionStrikes = 0
                // The copy of tried lists every br attempted, with the winning one last.
                return QQMusicApi.SongURLResult(u, br, tried.toList())
            }
            if (lastVkeyResult == "104003") {
                // 登录用户只做一次过期恢复；恢复后 loginKey 有变化才用新凭据重试当前 br。
                if (loggedIn && !expiryChecked) {
                    // This is set before recovery runs, so later 104003 refusals in this process
                    // skip recovery whether or not it succeeds.
                    expiryChecked = true
                    val before = auth.loginKey
                    if (auth.recoverIfExpired() && auth.loginKey != before) {
                        val freshUin = auth.uin
                        val freshKey = auth.loginKey
                        val retry = vkeyURL(songmid, mid, br, freshUin, freshKey, guid)
                        if (retry != null) {
                            regionStrikes = 0
                            return QQMusicApi.SongURLResult(retry, br, tried.toList())
                        }
                    }
                }
                // This point is reached for guests, after an earlier check, or when recovery
                // fails, leaves the key unchanged, or its retry also fails, and the remaining
                // ladder steps are not tried.
                noteRegionRefusal()
                return null
            }
        }
        // Every br returned null without a 104003 refusal.
        return null
    }
}
