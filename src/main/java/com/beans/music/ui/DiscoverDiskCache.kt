/*
 * Caches the Discover page's DiscoverData as one JSON file per SongSource in the app's files
 * directory. save flattens each rank card into a Rank record tagged with a kind string and writes
 * via a temp file and rename, and load reverses the mapping. Errors are caught: save returns them
 * in its Result, and load returns null.
 */
package com.beans.music.ui

import com.beans.music.BeansApp
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import java.io.File

/**
 * "发现"页面的磁盘缓存：按音源把推荐歌曲、榜单和歌单存成 JSON 文件。
 *
 * 榜单卡片的 [SongListRequest] 只有 QQTop / Kugou / RemotePlaylist 三种会落盘，
 * 序列化成 kind+id 即可还原；其他类型的卡片不存。
 */
internal object DiscoverDiskCache {

    /**
     * Serializable form of a rank card. kind is "qq", "kugou" or "playlist", and playlist is
     * filled only for "playlist", whose id is the playlist's own id.
     */
    @Serializable
    private data class Rank(
        val kind: String,
        val id: Long,
        val title: String,
        val subtitle: String,
        val coverURL: String? = null,
        val playlist: Playlist? = null,
    )

    @Serializable
    private data class Data(
        val songs: List<Song>,
        val songsTitle: String,
        val ranks: List<Rank>,
        val playlists: List<Playlist>,
    )

    /**
     * ignoreUnknownKeys skips keys that Rank or Data lack, and encodeDefaults also writes null
     * coverURL and playlist.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private fun file(source: SongSource): File =
        File(BeansApp.context.filesDir, "discover-${source.raw}.json")

    fun save(source: SongSource, d: DiscoverData): Result<Unit> {
        return runCatching {
            val f = file(source)
            // Cards with any other request type are dropped, so a round trip can return fewer
            // ranks.
            val ranks = d.ranks.mapNotNull { r ->
                when (val q = r.request) {
                    is SongListRequest.QQTop -> Rank("qq", q.id, r.title, r.subtitle, r.coverURL)
                    is SongListRequest.KugouRank -> Rank("kugou", q.id, r.title, r.subtitle, r.coverURL)
                    is SongListRequest.RemotePlaylist ->
                        Rank("playlist", q.playlist.id, r.title, r.subtitle, r.coverURL, q.playlist)
                    else -> null
                }
            }
            // 先写临时文件再改名，避免写到一半留下损坏的缓存
            val tmp = File(f.path + ".tmp")
            tmp.writeText(json.encodeToString(Data.serializer(), Data(d.songs, d.songsTitle, ranks, d.playlists)))
            // If the rename fails, the old file is deleted and the rename is tried once more,
            // without checking the second result.
            if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f) }
        }
    }

    fun load(source: SongSource): DiscoverData? {
        return runCatching {
            val f = file(source)
            // Inside the inlined runCatching, this returns null from load itself.
            if (!f.exists()) return null
            val d = json.decodeFromString(Data.serializer(), f.readText())
            // An unknown kind, or a "playlist" record without its playlist, yields no card.
            val ranks = d.ranks.mapNotNull { r ->
                val req = when (r.kind) {
                    "qq" -> SongListRequest.QQTop(r.id, r.title, r.coverURL)
                    "kugou" -> SongListRequest.KugouRank(r.id, r.title, r.coverURL)
                    "playlist" -> r.playlist?.let { SongListRequest.RemotePlaylist(it) }
                    else -> null
                } ?: return@mapNotNull null
                RankCard(r.title, r.subtitle, r.coverURL, req)
            }
            // Read or decode errors become null, and so does data with no songs, ranks or
            // playlists.
            DiscoverData(d.songs, d.songsTitle, ranks, d.playlists)
                .takeIf { it.songs.isNotEmpty() || it.ranks.isNotEmpty() || it.playlists.isNotEmpty() }
        }.getOrNull()
    }
}
