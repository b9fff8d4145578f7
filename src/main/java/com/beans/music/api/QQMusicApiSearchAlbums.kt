/*
 * Searches albums by querying a client search URL and, only if that yields no album items, a
 * musicu search payload; either item list is converted by parseAlbumItems.
 */
package com.beans.music.api

import com.beans.music.model.Album

/** 使用 QQ 音乐客户端接口搜索专辑。 */
suspend fun QQMusicApi.searchAlbums(keyword: String, limit: Int): List<Album> {
    val mobileJSON = attempt {
        get(
            clientSearchURL(keyword, limit, type = 8),
            referer = "https://y.qq.com/portal/player.html"
        )
    }
    // A null response or a missing data.album object both become an empty list, which sends
    // control on to the musicu fallback.
    val mobileItems = mobileJSON?.let { json ->
        json.optJSONObject("data")
            ?.optJSONObject("album")
            ?.let { list(it, "list") }
    }.orEmpty()
    if (mobileItems.isNotEmpty()) {
        return parseAlbumItems(mobileItems)
    }

    val fallbackJSON = attempt {
        musicu(musicuSearchPayload(keyword, limit, SearchType.ALBUM))
    }
    val fallbackItems = fallbackJSON?.let { json ->
        json.nestedArray("req_1", "data", "body", "album", "list")
    }.orEmpty()
    return if (fallbackItems.isNotEmpty()) parseAlbumItems(fallbackItems) else emptyList()
}
