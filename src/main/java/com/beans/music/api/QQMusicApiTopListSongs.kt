/*
 * Fetches one chart's songs from offset 0, for up to limit entries.
 */
package com.beans.music.api

import com.beans.music.model.Song

internal suspend fun fetchTopListSongs(topID: Long, limit: Int): List<Song> {
    with(QQMusicApi) {
        val json = get(
            "https://c.y.qq.com/v8/fcg-bin/fcg_v8_toplist_cp.fcg?format=json&page=detail&type=top&topid=$topID&song_begin=0&song_num=$limit",
        )
        return (json.list("songlist") ?: emptyList()).mapNotNull {
            val data = it.optJSONObject("data")
            // An entry may wrap its track in "data", otherwise the entry itself is parsed, and
            // entries song() rejects are skipped.
            if (data != null) song(data) else song(it)
        }
    }
}
