/*
 * Deletes one playlist by directory id through a form POST that carries the session's g_tk and
 * cookie. It returns false without sending anything when logged out.
 */
package com.beans.music.api

internal suspend fun deletePlaylist(dirid: Long): Boolean {
    if (!QQMusicApi.auth.loggedIn) return false
    val g = QQMusicApi.auth.gtk
    val url = "https://c.y.qq.com/splcloud/fcgi-bin/fcg_fav_modsongdir.fcg?g_tk=$g"
    val form = linkedMapOf<String, Any>(
        "loginUin" to QQMusicApi.auth.rawUin,
        "hostUin" to 0,
        "format" to "fs",
        "inCharset" to "GB2312",
        "outCharset" to "gb2312",
        "notice" to 0,
        "platform" to "yqq",
        "needNewCode" to 0,
        "g_tk" to g,
        "uin" to QQMusicApi.auth.rawUin,
        "delnum" to 1,
        "deldirids" to dirid,
        "forcedel" to 1,
        "formsender" to 1,
        "source" to 103,
    )
    val j = QQMusicApi.postForm(url, form, cookie = QQMusicApi.auth.cookieHeader)
    // Success means the response code is exactly 0. A missing code is read as -1 and gives false.
    return (QQMusicApi.n(j, "code") ?: -1) == 0L
}
