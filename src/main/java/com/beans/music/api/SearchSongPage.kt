/*
 * Fetches one search page for a keyword and maps each JSON item to a QQ Song, dropping items
 * without a numeric song id or song mid; the offset becomes a 1-based page number.
 */
package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource

internal suspend fun QQMusicApi.searchSongPage(keyword: String, limit: Int, offset: Int): List<Song> {
    // A limit of zero or less becomes 1, so the page division below never divides by zero.
    val pageSize = maxOf(limit, 1)
    // For limit 20 and offset 45: 45 / 20 + 1 = page 3, so offsets round down to a page start.
    val page = maxOf(offset, 0) / pageSize + 1
    val root = get(
        clientSearchURL(keyword, limit = pageSize, offset = 0, page = page),
        referer = "https://y.qq.com/portal/player.html"
    )
    val songList = root.optJSONObject("data")?.optJSONObject("song")
    return songList?.list("list").orEmpty().mapNotNull { item ->
        val id = item.n("songid") ?: return@mapNotNull null
        val mid = item.s("songmid") ?: return@mapNotNull null
        val authors = item.list("singer")?.mapNotNull { it.s("name") }?.joinToString(" / ") ?: ""
        val albumMid = item.s("albummid") ?: item.s("albumMID")
        val pay = item.optJSONObject("pay")
        // The first present of fee, pay_play or payplay wins; otherwise 0.
        val vip = when {
            item.n("fee") != null -> item.n("fee")
            pay?.n("pay_play") != null -> pay.n("pay_play")
            pay?.n("payplay") != null -> pay.n("payplay")
            else -> 0L
        } ?: 0L
        val mediaMid = item.optJSONObject("file")?.s("media_mid")
            ?: item.s("strMediaMid")
            ?: item.s("media_mid")
        Song(
            id = id,
            name = item.s("songname") ?: "",
            artists = authors,
            album = item.s("albumname") ?: item.s("albumName") ?: "",
            coverURL = QQMusicApi.photoURL(albumMid),
            duration = (item.n("interval") ?: 0L).toDouble(),
            source = SongSource.QQ,
            qqMid = mid,
            qqMediaMid = mediaMid,
            fee = vip.toInt()
        )
    }
}
