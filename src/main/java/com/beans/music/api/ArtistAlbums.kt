/*
 * Fetches one page of a QQ singer's albums ordered by time and maps each entry to an Album
 * credited to the given artist name. A missing mid, a failed request or an absent data list yields
 * an empty list.
 */
package com.beans.music.api

import com.beans.music.model.Album
import com.beans.music.model.SongSource
import java.util.concurrent.CancellationException

// ── ArtistAlbums ─────────────────────────────────────────────────────────────
// QQ 歌手专辑列表。
// 域模型 Album 在 model/。

suspend fun artistAlbums(mid: String?, limit: Int, name: String): List<Album> {
    if (mid.isNullOrEmpty()) return emptyList()
    val url = "https://c.y.qq.com/v8/fcg-bin/fcg_v8_singer_album.fcg" +
        "?singer_mid=$mid&order=time&begin=0&num=$limit&format=json"
    // Cancellation is rethrown so the calling coroutine still stops. Any other failure becomes an
    // empty list.
    val root = try { QQMusicApi.get(url) } catch (ce: CancellationException) { throw ce } catch (_: Exception) { null }
        ?: return emptyList()
    val list = root.optJSONObject("data")?.let { QQMusicApi.list(it, "list") } ?: emptyList()
    return list.mapNotNull { o ->
        val albumName = QQMusicApi.s(o, "albumName")?.takeIf { it.isNotEmpty() } ?: return@mapNotNull null
        val amid = QQMusicApi.s(o, "albumMID").orEmpty()
        // The id joins mid and name, so an empty mid still yields an id such as qq-album--Name.
        Album(
            id = "qq-album-$amid-$albumName",
            name = albumName,
            artistName = name,
            coverURL = QQMusicApi.normalizedQQImageURL(o.opt("pic"))
                ?: QQMusicApi.photoURL(amid.ifEmpty { null }),
            source = SongSource.QQ,
            trackCount = QQMusicApi.n(o, "songnum")?.toInt(),
        )
    }
}
