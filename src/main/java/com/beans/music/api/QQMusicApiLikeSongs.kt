package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.jsonOf
import com.beans.music.model.Song

import kotlin.coroutines.cancellation.CancellationException

/**
 * "Like" (favorite) songs via `music.musicasset.PlaylistDetailWrite` — add (`AddSonglist`) /
 * remove (`DelSonglist`) against the built-in 我喜欢 dir (dirId 201). Both login types are
 * tried in turn; on code 1000 the login is recovered once and the whole call retried.
 * Songs without a usable numeric id go through `dissongOp` by mid instead.
 */
internal suspend fun likeSongsOp(songs: List<Song>, liked: Boolean): Boolean {
    val auth = QQMusicApi.auth
    // Not logged in or an empty list returns false before any request is sent.
    if (!auth.loggedIn || songs.isEmpty()) return false

    // Only songs with a numeric id in the unsigned 32-bit range can be sent as `songId`.
    //
    // Wire format: `v_songInfo` is a list of objects, each with `songType(0) +
    // songId`.
    val networkSongs = songs.filter { it.id in 1L..0xFFFFFFFFL }
    var networkLiked = false
    if (networkSongs.isNotEmpty()) {
        // The account's own login type is tried first, the other one only if that fails.
        val codes = mutableListOf<String>()
        for (wechat in listOf(auth.isWeChatLogin, !auth.isWeChatLogin)) {
            val payload = jsonOf(
                "comm" to mapOf(
                    "ct" to 11,
                    "cv" to 13020508,
                    "v" to 13020508,
                    "tmeAppID" to "qqmusic",
                    "format" to "json",
                    "inCharset" to "utf-8",
                    "outCharset" to "utf-8",
                    "uin" to (auth.uin.toLongOrNull() ?: 0L),
                    "qq" to auth.uin,
                    "authst" to auth.loginKey,
                    "tmeLoginType" to if (wechat) "1" else "2",
                    "g_tk" to auth.gtk,
                ),
                "req_0" to mapOf(
                    "module" to "music.musicasset.PlaylistDetailWrite",
                    "method" to if (liked) "AddSonglist" else "DelSonglist",
                    "param" to mapOf("dirId" to 0xC9, "v_songInfo" to networkSongs.map { mapOf("songType" to 0L, "songId" to it.id) }),
                ),
            )
            // A transport error counts as a failed attempt with no code.
            val resp = try {
                QQMusicApi.musicu(payload, auth.cookieHeader)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that a cancelled coroutine is not recorded as a
                // failed attempt.
                throw e
            } catch (e: Exception) {
                null
            }
            // A missing `req_0` or `code` leaves this null, and it is logged as "=null".
            val code = resp?.optJSONObject("req_0")?.let { QQMusicApi.n(it, "code") }
            if (code == 0L) { networkLiked = true; break }
            // Code 1000 = invalid token: recover the login once and retry. The
            // `!likeRecovering` guard keeps a 1000 during recovery from starting
            // another recovery.
            if (code == 1000L && !likeRecovering) {
                QQMusicApi.likeRecovering = true
                // `finally` clears the flag even if recovery throws. Otherwise a later 1000 could
                // never start recovery.
                val recovered = try {
                    auth.recoverIfExpired()
                } finally {
                    QQMusicApi.likeRecovering = false
                }
                // The retry runs with the full original list and its result is returned directly,
                // so this call does not reach the mid fallback.
                return if (recovered) QQMusicApi.likeSongs(songs, liked) else false
            }
            // This variant was rejected. Record it and try the other login type.
            codes += "${if (wechat) "微信" else "QQ"}=$code"
        }
        // Only the names of cookies that are present are logged, never their values.
        val keys = listOf(
            "qm_keyst",
            "qqmusic_key",
            "music_key",
            "wxskey",
            "musickey",
            "p_skey",
            "uin",
            "p_uin",
            "wxuin",
            "wxopenid",
        ).filter { auth.hasCookie(it) }
        // Logged only after both login types failed without recovery. Execution then continues to
        // the mid fallback.
        if (!networkLiked) BeansLogger.log(
            "QQ 我喜欢${if (liked) "添加" else "删除"}失败 " +
                codes.joinToString(" ") +
                "（登录字段：${keys.joinToString(",")}，uin 位数 ${auth.uin.length}）",
            LogLevel.WARN,
        )
    }

    // Songs without a usable numeric id → drive the compat `dissongOp` path by
    // mid. Songs without a qqMid are skipped.
    val midFallback = songs.filter { it.id !in 1L..0xFFFFFFFFL }.mapNotNull { it.qqMid }
    if (midFallback.isEmpty()) return networkLiked
    return QQMusicApi.dissongOp(midFallback, liked)
}

/**
 * This reads the shared flag on `QQMusicApi`, so the guard also covers a retry that is still in
 * progress.
 */
private val likeRecovering: Boolean
    get() = QQMusicApi.likeRecovering
