/*
 * Builds the vkey playback URL, passing the account uin and loginKey when logged in, otherwise uin
 * "0" and an empty key, plus the device guid and resolved media mid.
 */
package com.beans.music.api

import kotlinx.coroutines.CoroutineScope

/** 取播放直链：用 auth 的 uin/loginKey + 设备 guid；没登录就用 uin=0。 */
suspend fun CoroutineScope.songURL(songmid: String, mediaMid: String?, br: String): String? {
    val loggedIn = QQMusicApi.auth.loggedIn
    val uin = if (loggedIn) QQMusicApi.auth.uin else "0"
    val key = if (loggedIn) QQMusicApi.auth.loginKey else ""
    val guid = QQMusicApi.deviceGuid
    val mid = QQMusicApi.resolveMediaMid(songmid, mediaMid)
    return QQMusicApi.vkeyURL(songmid, mid, br, uin, key, guid)
}
