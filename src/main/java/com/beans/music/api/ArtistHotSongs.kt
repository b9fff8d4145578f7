/*
 * Pages through a QQ singer's tracks, ordered by listen count, until limit distinct songs are
 * collected, deduplicating by identityKey. Each page asks for at most 30. The loop stops on a
 * failed request, an empty page, a short page or a page that adds nothing new.
 */
package com.beans.music.api

import com.beans.music.model.Song
import java.util.concurrent.CancellationException
import kotlin.math.max
import kotlin.math.min

// ── ArtistHotSongs ───────────────────────────────────────────────────────────
// 歌手热门（按 listen 排序，可超过单页 30）。

suspend fun artistHotSongs(mid: String?, limit: Int): List<Song> {
    if (mid.isNullOrEmpty()) return emptyList()
    // A limit of 0 or less still asks for one song.
    val needed = max(limit, 1)
    val pageSize = min(needed, 30)
    val results = ArrayList<Song>()
    val seen = HashSet<String>()
    var begin = 0
    while (results.size < needed) {
        val url = "https://c.y.qq.com/v8/fcg-bin/fcg_v8_singer_track_cp.fcg" +
            "?singer_mid=$mid&order=listen&begin=$begin&num=$pageSize&format=json"
        val root = try { QQMusicApi.get(url) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { null } ?: break
        val list = root.optJSONObject("data")?.let { QQMusicApi.list(it, "list") } ?: emptyList()
        if (list.isEmpty()) break
        var added = 0
        for (o in list) {
            // An entry may wrap its track in musicData or be the track itself.
            val md = o.optJSONObject("musicData") ?: o
            val song = QQMusicApi.song(md) ?: continue
            if (seen.add(song.identityKey)) { results += song; added++ }
            if (results.size >= needed) break
        }
        // A short page marks the end, and a page of only duplicates would otherwise repeat
        // forever. With limit 50, pages of 30 are fetched at begin 0 and then at 30.
        if (added == 0 || list.size < pageSize) break
        begin += list.size
    }
    return results.take(needed)
}
