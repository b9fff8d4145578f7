/*
 * Searches artists through three sources in order and returns the first one that produces a
 * non-empty list: a musicu singer search, a smartbox suggestion endpoint, then distinct artist
 * names split from a song search. A null result from attempt skips to the next source. When all
 * three give nothing, the result is an empty list.
 */
package com.beans.music.api

import com.beans.music.core.urlEncode
import com.beans.music.model.Artist
import com.beans.music.model.SongSource

/** 使用 QQ 音乐客户端接口优先搜索歌手。 */
suspend fun QQMusicApi.searchArtists(keyword: String, limit: Int): List<Artist> {
    val musicuJSON = attempt {
        musicu(musicuSearchPayload(keyword, limit, SearchType.ARTIST))
    }
    if (musicuJSON != null) {
        val singerItems = musicuJSON.nestedArray("req_1", "data", "body", "singer", "list")
        val singerArtists = singerItems.mapNotNull { item ->
            val name = item.s("singerName") ?: item.s("name") ?: item.s("title").orEmpty()
            if (name.isEmpty()) {
                return@mapNotNull null
            }
            val mid = item.s("singerMID") ?: item.s("mid")
            val numericID = item.n("singerID") ?: item.n("id") ?: 0L
            // Without a mid, the id is built from the numeric id and the name, e.g. singerID 123
            // and name X give qq-123-X; a missing numeric id yields qq-0-X.
            val id = mid ?: "qq-$numericID-$name"
            Artist(
                id = id,
                name = name,
                coverURL = singerPhotoURL(mid),
                source = SongSource.QQ
            )
        }
        if (singerArtists.isNotEmpty()) {
            return singerArtists
        }
    }

    val endpoint = "https://c.y.qq.com/splcloud/fcgi-bin/smartbox_new.fcg?format=json&s_from=pc_header&type=1&key=${urlEncode(keyword)}"
    val smartboxJSON = attempt { get(endpoint) }
    val smartboxSingers = smartboxJSON
        ?.optJSONObject("data")
        ?.optJSONObject("singer")
        ?.let { list(it, "itemlist") }
        .orEmpty()
    // The limit is clamped at zero so that a negative value takes nothing instead of making take
    // throw; the musicu branch applies no such cap here.
    val smartboxArtists = smartboxSingers.take(limit.coerceAtLeast(0)).mapNotNull { item ->
        val name = item.s("name").orEmpty()
        if (name.isEmpty()) {
            return@mapNotNull null
        }
        val mid = item.s("mid")
        val numericID = item.s("id").orEmpty()
        val id = mid ?: "qq-$numericID-$name"
        Artist(
            id = id,
            name = name,
            coverURL = item.opt("pic").normalizedQQImageURL() ?: singerPhotoURL(mid),
            source = SongSource.QQ
        )
    }
    if (smartboxArtists.isNotEmpty()) {
        return smartboxArtists
    }

    // 最后从歌曲搜索结果的歌手名中汇总
    val songs = attempt { searchSongs(keyword, limit = 40) }
    if (songs != null) {
        val seen = HashSet<String>()
        val nameArtists = mutableListOf<Artist>()
        for (song in songs) {
            // Artist strings are split on " / ", trimmed and deduplicated, e.g. "A / B" followed
            // by "B" gives A and B once each; both loops stop once limit names are collected.
            for (part in song.artists.split(" / ")) {
                val normalized = part.trim()
                if (normalized.isEmpty() || normalized in seen) {
                    continue
                }
                seen += normalized
                nameArtists += Artist(
                    id = "qq-name-$normalized",
                    name = normalized,
                    coverURL = null,
                    source = SongSource.QQ
                )
                if (nameArtists.size >= limit) {
                    break
                }
            }
            if (nameArtists.size >= limit) {
                break
            }
        }
        if (nameArtists.isNotEmpty()) {
            return nameArtists
        }
    }
    return emptyList()
}
