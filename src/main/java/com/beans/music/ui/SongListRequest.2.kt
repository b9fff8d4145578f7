package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Song
import com.beans.music.model.SongSource

// Strips a leading "<prefix>-" from an id; ids without '-' are returned unchanged.
private fun rawId(id: String): String = if (id.substringAfter('-', id) != id) id.substringAfter('-') else id

/**
 * Loads an album's songs. NetEase albums with a numeric id are fetched directly; otherwise
 * (or when that yields nothing) the source is searched by "artist album" and by album name,
 * keeping only songs whose album and artists match.
 */
suspend fun loadAlbum(album: Album): List<Song> {
    if (album.source == SongSource.NETEASE) {
        rawId(album.id).toLongOrNull()?.let { albumId ->
            runCatching { NetEaseApi.albumSongs(albumId) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
    }
    val artist = album.artistName.trim()
    // A blank artist name skips searching, but the NetEase direct fetch above was still attempted.
    if (artist.isEmpty()) return emptyList()
    val queries = listOf("$artist ${album.name}", album.name).distinct()
    for (query in queries) {
        val songs = runCatching {
            when (album.source) {
                SongSource.NETEASE -> NetEaseApi.search(query, 100)
                SongSource.QQ -> QQMusicApi.searchSongs(query, 100)
                SongSource.KUGOU -> KugouMusicApi.searchSongs(query, 100)
                else -> emptyList()
            }
        }.getOrNull().orEmpty().filter { song ->
            albumMatches(song.album, album.name) && artistsMatch(artist, song.artists)
        }
        // The first query that yields any match wins, so later queries are never tried.
        if (songs.isNotEmpty()) return songs.distinctBy { it.identityKey }
    }
    return emptyList()
}

/**
 * Full-width brackets are converted first so the non-greedy regex drops each bracketed group, e.g.
 * "Abc（Deluxe） 2" becomes "abc2"; then only letters and digits are kept.
 */
private fun normalize(value: String): String {
    return value.lowercase()
        .replace('（', '(').replace('）', ')')
        .replace(Regex("\\(.*?\\)"), "")
        .filter { it.isLetterOrDigit() }
}

private fun albumMatches(actual: String, expected: String): Boolean {
    val a = normalize(actual)
    val e = normalize(expected)
    // The emptiness checks matter because contains("") is true for every string, so a name made
    // only of punctuation would otherwise match any album.
    return a.isNotEmpty() && e.isNotEmpty() && (a == e || a.contains(e) || e.contains(a))
}

private fun artistsMatch(expected: String, actual: String): Boolean {
    val separators = "[/／,，、&＆+＋|｜;；]".toRegex()
    val expectedArtists = expected.split(separators).map(::normalize).filter { it.isNotEmpty() }
    val actualArtists = actual.split(separators).map(::normalize).filter { it.isNotEmpty() }
    // Matching succeeds if any one artist overlaps by substring in either direction, e.g. "A/B" vs
    // "b & C" matches on "b".
    return expectedArtists.any { artist ->
        actualArtists.any { it == artist || it.contains(artist) || artist.contains(it) }
    }
}

/** Loads an artist's songs, falling back to a name search when the source's own list is empty or fails. */
suspend fun loadArtist(artist: Artist): List<Song> = when (artist.source) {
    SongSource.NETEASE -> rawId(artist.id).toLongOrNull()?.let { id ->
        runCatching { NetEaseApi.artistHotSongs(id, 120) }.getOrNull()?.takeIf { it.isNotEmpty() }
    } ?: runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
    // An empty id is passed as null, leaving the name as the only key.
    SongSource.QQ -> runCatching { QQMusicApi.artistHotSongs(rawId(artist.id).ifEmpty { null }, artist.name, 300) }
        .getOrNull()?.takeIf { it.isNotEmpty() }
        ?: runCatching { QQMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList())
    SongSource.KUGOU -> runCatching { KugouMusicApi.artistSongs(rawId(artist.id), 1, 100) }
        .getOrNull()?.takeIf { it.isNotEmpty() }
        ?: runCatching { KugouMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList())
    else -> runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
}
