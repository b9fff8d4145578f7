/*
 * Creates a playlist with the given name for the logged-in account by posting a form to the
 * playlist endpoint. The auth gtk goes in both the query and the form, and the auth cookie is
 * attached. It returns false without any request when not logged in.
 */
package com.beans.music.api

/** 新建歌单。返回是否成功。 POST https://c.y.qq.com/splcloud/fcgi-bin/create_playlist.fcg */
suspend fun createPlaylist(name: String): Boolean {
    if (!QQMusicApi.auth.loggedIn) return false
    val gtk = QQMusicApi.auth.gtk
    val json = QQMusicApi.postForm(
        "https://c.y.qq.com/splcloud/fcgi-bin/create_playlist.fcg" +
            "?g_tk=$gtk&format=json&inCharset=utf8&outCharset=utf-8",
        linkedMapOf(
            "loginUin" to QQMusicApi.auth.rawUin, "hostUin" to 0,
            "format" to "json", "inCharset" to "utf8", "outCharset" to "utf-8",
            "notice" to 0, "platform" to "yqq", "needNewCode" to 0,
            "g_tk" to gtk, "uin" to QQMusicApi.auth.rawUin,
            "name" to name, "show" to 1, "formsender" to 1, "utf8" to 1,
            "qzreferrer" to "https://y.qq.com/portal/profile.html#sub=other&tab=create&",
        ),
        cookie = QQMusicApi.auth.cookieHeader,
    )
    // A response without a code maps to -1, so only an explicit code of 0 counts as success.
    return (QQMusicApi.extractCode(json) ?: -1L) == 0L
}
