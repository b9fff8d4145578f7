/*
 * Models each kind of song list as a sealed request, and resolves each request to its songs on
 * demand. Songs come from the NetEase, QQ and Kugou clients, the Spotify and Apple Music matchers,
 * or in-process stores read at load time. A process-wide registry maps integer keys to requests,
 * so code can register a request, pass only the key, fetch the request back with get and then call
 * load from a coroutine. Album and artist loading tries each source's direct endpoint first. If
 * that fails or returns nothing, it falls back to name searches, and album results are filtered by
 * normalized album and artist text.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.applemusic.AppleMusicApi
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.spotify.SpotifyImporter
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Describes a song list to show. Only an integer key from [register] needs to
 * be passed around; the full request stays in-process here.
 */
sealed class SongListRequest(
    open val title: String,
    open val coverURL: String? = null,
) {
    /**
     * True only for the Spotify and Apple Music cases, which load through matching importers
     * rather than the source clients.
     */
    val isExternal: Boolean
        get() = this is SpotifyPlaylist ||
            this is AppleMusicPlaylist ||
            this is AppleMusicChart

    /**
     * Gives a provider name and an item key. For example, an Apple Music chart for storefront "us"
     * yields ("applemusic", "chart:us"). A RemotePlaylist gets its source's providerCode and
     * numeric id only when that source reports hasOfficialApi; every other case yields null.
     */
    val importKey: Pair<String, String>?
        get() = when (this) {
            is SpotifyPlaylist -> "spotify" to "playlist:$id"
            is AppleMusicPlaylist -> "applemusic" to "playlist:$id"
            is AppleMusicChart -> "applemusic" to "chart:$storefront"
            is RemotePlaylist -> playlist.source.takeIf { it.hasOfficialApi }
                ?.let { it.providerCode to playlist.id.toString() }
            else -> null
        }
    /**
     * These four cases read their songs from in-process stores rather than the network.
     */
    val isLocal: Boolean
        get() = this is Local || this is Favorites || this is Downloads || this is History

    data class RemotePlaylist(val playlist: Playlist) :
        SongListRequest(playlist.name, playlist.coverURL)

    data class AlbumDetail(val album: Album) : SongListRequest(album.name, album.coverURL)
    data class ArtistDetail(val artist: Artist) : SongListRequest(artist.name, artist.coverURL)

    /**
     * Carries its songs, so load returns them without any lookup.
     */
    data class Static(override val title: String, val songs: List<Song>) :
        SongListRequest(title)

    /** A user playlist from LocalLibraryStore, looked up by id. */
    data class Local(val playlistId: String, override val title: String) :
        SongListRequest(title)

    /**
     * The title joins the source's displayName with a fixed suffix.
     */
    data class Favorites(val source: SongSource) :
        SongListRequest("${source.displayName} · 我喜欢")

    data object Downloads : SongListRequest("已下载")
    data object History : SongListRequest("最近播放")

    data class QQTop(
        val id: Long,
        override val title: String,
        override val coverURL: String?,
    ) : SongListRequest(title, coverURL)

    data class KugouRank(
        val id: Long,
        override val title: String,
        override val coverURL: String?,
    ) : SongListRequest(title, coverURL)

    /**
     * NETEASE and QQ share one title. Every other source, not just KUGOU, gets the Kugou title,
     * and load also sends it to Kugou's recommendations.
     */
    data class Daily(val source: SongSource) : SongListRequest(
        title = when (source) {
            SongSource.NETEASE -> "每日推荐"
            SongSource.QQ -> "每日推荐"
            else -> "酷狗每日推荐"
        },
    )

    /**
     * In load only KUGOU uses Kugou's FM; any other source, QQ included, uses NetEase's personal
     * FM.
     */
    data class PersonalFM(val source: SongSource) : SongListRequest(title = "私人 FM")

    data object QQRadar : SongListRequest("雷达模式")
    data object QQGuess : SongListRequest("猜你喜欢")
    /**
     * Both the title and the cover come from the seed song.
     */
    data class QQSimilar(val seed: Song) :
        SongListRequest("听「${seed.name}」也会喜欢", seed.coverURL)

    data class QQArtistMix(val artist: String, override val coverURL: String?) :
        SongListRequest("歌手漫游 · $artist", coverURL)

    data class SpotifyPlaylist(
        val id: String,
        override val title: String,
        override val coverURL: String?,
    ) : SongListRequest(title, coverURL)

    data class AppleMusicPlaylist(
        val storefront: String,
        val id: String,
        override val title: String,
        override val coverURL: String?,
    ) : SongListRequest(title, coverURL)

    /**
     * Carries no chart id. load finds the chart's songs in the storefront's cached charts and
     * matches them by this title.
     */
    data class AppleMusicChart(
        val storefront: String,
        override val title: String,
    ) : SongListRequest(title)

    /**
     * Resolve the songs for this request on demand. Local, Favorites,
     * Downloads and History return the stores' current values.
     */
    suspend fun load(): List<Song> = when (this) {
        is RemotePlaylist -> when (playlist.source) {
            SongSource.NETEASE -> NetEaseApi.playlistTracks(playlist.id)
            // Id -201 stands for the QQ favorites list
            SongSource.QQ -> if (playlist.id == -201L) QQMusicApi.favoriteSongs()
                else QQMusicApi.playlistSongs(playlist.id)
            SongSource.KUGOU -> KugouMusicApi.playlistSongs(playlist.id)
            else -> emptyList()
        }
        is QQTop -> QQMusicApi.topListSongs(id, 100)
        is KugouRank -> KugouMusicApi.rankSongs(id, 100)
        is Daily -> when (source) {
            // Requested counts differ per source: QQ asks for 30 and Kugou for 50, while NetEase
            // takes no count.
            SongSource.NETEASE -> NetEaseApi.dailyRecommend()
            SongSource.QQ -> QQMusicApi.dailyForYou(30).songs
            else -> KugouMusicApi.everydayRecommend(50)
        }
        is PersonalFM -> if (source == SongSource.KUGOU) KugouMusicApi.personalFM(30)
            else NetEaseApi.personalFM(30)
        is AlbumDetail -> loadAlbum(album)
        is ArtistDetail -> loadArtist(artist)
        is Local -> LocalLibraryStore.playlists.value.firstOrNull { it.id == playlistId }?.songs ?: emptyList()
        is Favorites -> when (source) {
            // Each remote source has its own favorites flow. Any other source falls back to the
            // local playlist whose id is LOVE_ID, or to an empty list when no such playlist
            // exists.
            SongSource.NETEASE -> FavoritesStore.neteaseFavoriteSongs.value
            SongSource.QQ -> FavoritesStore.qqFavoriteSongs.value
            SongSource.KUGOU -> FavoritesStore.kugouFavoriteSongs.value
            else -> LocalLibraryStore.playlists.value.firstOrNull { it.id == LocalLibraryStore.LOVE_ID }?.songs ?: emptyList()
        }
        is Downloads -> DownloadManager.downloads.value
        is History -> PlayerController.history.value
        is Static -> songs
        is QQRadar -> QQMusicApi.radarSongs()
        is QQGuess -> QQMusicApi.guessYouLike(30)
        is QQSimilar -> QQMusicApi.similarTo(seed)
        is QQArtistMix -> QQMusicApi.artistMix(artist)
        is SpotifyPlaylist -> SpotifyImporter.loadMatched("playlist", id).matched
        is AppleMusicPlaylist -> AppleMusicApi.loadMatched(
            AppleMusicApi.Ref(storefront, "playlist", id),
        ).matched
        is AppleMusicChart -> {
            // Only chart songs that matchChart could match are returned, so the result may be
            // shorter than the chart.
            val home = AppleMusicHomeCache.charts(storefront)
            AppleMusicApi.matchChart(title, home.songs).matched
        }
    }

    companion object {
        /**
         * Keys come from the pre-incremented counter, so the first key is 1. The shown code only
         * adds entries and never removes them.
         */
        private val registry = ConcurrentHashMap<Int, SongListRequest>()
        private val counter = AtomicInteger()

        /** Park a request behind a new integer key. */
        fun register(req: SongListRequest): Int = counter.incrementAndGet()
            .also { registry[it] = req }

        /**
         * Returns null for any key that register never issued.
         */
        fun get(key: Int): SongListRequest? = registry[key]
    }
}

// Strips a leading "<prefix>-" from an id; ids without '-' are returned unchanged.
private fun rawId(id: String): String = if (id.substringAfter('-', id) != id) id.substringAfter('-') else id

/**
 * Loads an album's songs. NetEase albums with a numeric id are fetched directly; otherwise
 * (or when that yields nothing) the source is searched by "artist album" and by album name,
 * keeping only songs whose album and artists match.
 */
suspend fun loadAlbum(album: Album): List<Song> {
    if (album.source == SongSource.NETEASE) {
        // rawId drops everything up to the first '-', so "x-123" becomes 123, while "456" is used
        // as is. A non-numeric id, a thrown error or an empty result falls through to the search
        // path.
        rawId(album.id).toLongOrNull()?.let { albumId ->
            runCatching { NetEaseApi.albumSongs(albumId) }.getOrNull()?.takeIf { it.isNotEmpty() }?.let { return it }
        }
    }
    val artist = album.artistName.trim()
    // With no artist, artistsMatch would reject every song, so the search is skipped.
    if (artist.isEmpty()) return emptyList()
    // The narrower "artist album" query runs first; the bare album name is searched only when the
    // first query leaves no matches.
    val queries = listOf("$artist ${album.name}", album.name).distinct()
    for (query in queries) {
        // A failing search counts as an empty result, so an error moves on to the next query
        // instead of propagating.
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
        // Returns the first query's non-empty matches, deduplicated by identityKey with the first
        // occurrence kept.
        if (songs.isNotEmpty()) return songs.distinctBy { it.identityKey }
    }
    return emptyList()
}

/**
 * Lowercases the text, turns full-width parentheses into ASCII ones, removes each parenthesized
 * part, then keeps only letters and digits. For example, "Hello (Live Version)" becomes "hello",
 * and "A, B!" becomes "ab".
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
    // Either normalized name may contain the other, so "album" matches "Album Deluxe". A name that
    // normalizes to empty never matches.
    return a.isNotEmpty() && e.isNotEmpty() && (a == e || a.contains(e) || e.contains(a))
}

private fun artistsMatch(expected: String, actual: String): Boolean {
    // Splits multi-artist strings on both ASCII and full-width separators.
    val separators = "[/／,，、&＆+＋|｜;；]".toRegex()
    val expectedArtists = expected.split(separators).map(::normalize).filter { it.isNotEmpty() }
    val actualArtists = actual.split(separators).map(::normalize).filter { it.isNotEmpty() }
    // True when any expected artist equals or overlaps, by containment, any actual artist. For
    // example, expected "A/B" against "b & c" matches through "b".
    return expectedArtists.any { artist ->
        actualArtists.any { it == artist || it.contains(artist) || artist.contains(it) }
    }
}

/** Loads an artist's songs, falling back to a name search when the source's own list is empty or fails. */
suspend fun loadArtist(artist: Artist): List<Song> = when (artist.source) {
    // A non-numeric id, a failure or an empty hot list falls back to a 60-result name search. A
    // failure there yields an empty list.
    SongSource.NETEASE -> rawId(artist.id).toLongOrNull()?.let { id ->
        runCatching { NetEaseApi.artistHotSongs(id, 120) }.getOrNull()?.takeIf { it.isNotEmpty() }
    } ?: runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
    // An id that rawId reduces to empty is passed as null, and the name is always passed alongside
    // it.
    SongSource.QQ -> runCatching { QQMusicApi.artistHotSongs(rawId(artist.id).ifEmpty { null }, artist.name, 300) }
        .getOrNull()?.takeIf { it.isNotEmpty() }
        ?: runCatching { QQMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList())
    // Unlike NetEase, the raw id is passed as a string without a numeric check.
    SongSource.KUGOU -> runCatching { KugouMusicApi.artistSongs(rawId(artist.id), 1, 100) }
        .getOrNull()?.takeIf { it.isNotEmpty() }
        ?: runCatching { KugouMusicApi.searchSongs(artist.name, 60) }.getOrDefault(emptyList())
    else -> runCatching { NetEaseApi.search(artist.name, 60) }.getOrDefault(emptyList())
}
