package com.beans.music.api

import com.beans.music.core.urlEncode

/** Fetches the lyric text of a song mid; null when there is none. */
internal suspend fun lyricOp(songmid: String): String? {
    val url =
        "https://c.y.qq.com/lyric/fcgi-bin/fcg_query_lyric_new.fcg?songmid=${urlEncode(songmid)}&format=json&nobase64=1&g_tk=5381"
    val json = QQMusicApi.get(url, "https://y.qq.com/portal/player.html")
    // A missing or empty `lyric` field returns null without decoding.
    val data = QQMusicApi.s(json, "lyric")?.takeIf { it.isNotEmpty() } ?: return null
    return QQMusicApi.decodeLyricText(data)
}
