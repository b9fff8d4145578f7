/*
 * Resolves a cover URL for a song: its own cover first, then a cached answer, then a NetEase
 * search keyed by title and first artist, whose result is cached per identityKey.
 */
package com.beans.music.player

import com.beans.music.api.NetEaseApi
import com.beans.music.model.Song
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.math.abs

object CoverRepository {
    /**
     * A stored null means a search found nothing, so containsKey, not a null check, decides a
     * cache hit.
     */
    private val cache = HashMap<String, String?>()
    private val lock = Mutex()

    /** 优先返回歌曲自带的封面；否则到 NetEase 搜索并缓存结果（包括未找到的情况）。 */
    suspend fun coverFor(song: Song): String? {
        song.coverURL?.let { return it }
        // The mutex guards only cache access, not the search, so concurrent calls for one song may
        // each search.
        lock.withLock { if (cache.containsKey(song.identityKey)) return cache[song.identityKey] }

        // For example, "A/B" yields "A".
        val primaryArtist = song.artists
            .split('\u3001', '/', ',')
            .firstOrNull()?.trim().orEmpty()

        // Any exception from the search becomes an empty list.
        val candidates = runCatching {
            val keyword = listOf(song.name, primaryArtist).filter { it.isNotEmpty() }.joinToString(" ")
            NetEaseApi.search(keyword, limit = 8)
        }.getOrDefault(emptyList())

        // 优先完全匹配（歌名 + 主艺人 + 时长 ±10 秒），否则退回仅歌名匹配
        val match = candidates.firstOrNull { c ->
            c.name.equals(song.name, ignoreCase = true) &&
                c.coverURL != null &&
                (primaryArtist.isEmpty() || c.artists.contains(primaryArtist, ignoreCase = true)) &&
                (song.duration <= 0 || abs(c.duration - song.duration) < 10)
        } ?: candidates.firstOrNull { c ->
            c.name.equals(song.name, ignoreCase = true) && c.coverURL != null
        }

        val coverURL = match?.coverURL
        // A null is cached as well, so later calls return null without searching again.
        lock.withLock { cache[song.identityKey] = coverURL }
        return coverURL
    }
}
