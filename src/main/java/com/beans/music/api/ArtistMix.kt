/*
 * Searches QQ for up to 60 songs by the artist name and keeps those whose normalized artists
 * contain the normalized name. It then drops later songs with the same normalized title before
 * taking limit.
 */
package com.beans.music.api

import com.beans.music.model.Song
import java.util.concurrent.CancellationException

// ── ArtistMix ────────────────────────────────────────────────────────────────
// 按歌手名搜索，保留规范化歌手名包含关键字的歌，按规范化歌名去重。

suspend fun artistMix(artist: String, limit: Int): List<Song> {
    val key = MultiSearch.norm(artist)
    if (key.isEmpty()) return emptyList()
    // Cancellation propagates, and any other failure gives no hits.
    val hits = try { QQMusicApi.searchSongs(artist, 60) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { null } ?: emptyList()
    val filtered = hits.filter { MultiSearch.norm(it.artists).contains(key) }
    val seen = HashSet<String>()
    return filtered.filter { seen.add(MultiSearch.norm(it.name)) }.take(limit)
}
