/*
 * Searches several music sources at once and merges their results into one list, with cross-source
 * duplicates removed. search sends one source to its API. searchEach and searchAllProgressive run
 * it in parallel, and each turns a failure or timeout into an empty list. merge interleaves the
 * results round-robin in songSources order and drops repeats by normalized title, artist and
 * duration.
 */
package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.text.Normalizer
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 聚合搜索：5 家音乐源并发搜索 + 归一化跨源去重。
 */
object MultiSearch {

    /** 真实可搜索的音乐源（顺序 = 多源列表 / 去重优先级） */
    val songSources = listOf(SongSource.QQ, SongSource.NETEASE, SongSource.KUWO, SongSource.KUGOU, SongSource.MIGU)

    /** 搜索页可选的来源：音乐源再加 B站 */
    val searchChips: List<SongSource> = songSources + SongSource.BILIBILI

    suspend fun search(source: SongSource, keyword: String, limit: Int = 30): List<Song> = when (source) {
        SongSource.QQ -> QQMusicApi.searchSongs(keyword, limit)
        SongSource.NETEASE -> NetEaseApi.search(keyword, limit)
        SongSource.KUWO -> LxSearchApi.kuwo(keyword, 1, limit)
        SongSource.KUGOU -> KugouMusicApi.searchSongs(keyword, limit)
        SongSource.MIGU -> LxSearchApi.migu(keyword, 1, limit)
        SongSource.BILIBILI -> BilibiliApi.search(keyword)
        // LOCAL yields no results, and the Bilibili call does not receive limit.
        SongSource.LOCAL -> emptyList()
    }

    /** 并发搜各家，返回「按源」分组（不去重） */
    suspend fun searchEach(keyword: String, limit: Int = 20, sources: List<SongSource> = songSources): Map<SongSource, List<Song>> {
        return coroutineScope {
            sources.map { s ->
                async {
                    // Both an exception and the 12-second timeout become an empty list, so one
                    // failing source neither cancels the others nor fails the scope.
                    s to (withTimeoutOrNull(12_000) { runCatching { search(s, keyword, limit) }.getOrNull() } ?: emptyList())
                }
            }.awaitAll().toMap()
        }
    }

    /** 聚合 + 跨源去重 */
    suspend fun searchAll(keyword: String, limitEach: Int = 20): List<Song> = merge(searchEach(keyword, limitEach))

    /**
     * 渐进式聚合搜索：每家一有结果就立刻合并并回调 onUpdate（渐进刷新）。
     */
    suspend fun searchAllProgressive(keyword: String, limitEach: Int = 20, onUpdate: (List<Song>) -> Unit): List<Song> {
        return coroutineScope {
            val each = ConcurrentHashMap<SongSource, List<Song>>()
            songSources.map { s ->
                launch {
                    val r = withTimeoutOrNull(8_000) { runCatching { search(s, keyword, limitEach) }.getOrNull() } ?: emptyList()
                    each[s] = r
                    // Each update gets a fresh merge of every source stored so far, and sources
                    // that return nothing trigger no callback.
                    if (r.isNotEmpty()) onUpdate(merge(each))
                }
            }.joinAll()
            merge(each)
        }
    }

    /** 按源轮询合并 + 归一化去重（歌名、歌手相同且时长相差不超过 3 视为重复） */
    internal fun merge(each: Map<SongSource, List<Song>>): List<Song> {
        // Only songSources are read, so any Bilibili entry in the map is ignored, and this order
        // decides which copy of a duplicate survives.
        val lists = songSources.map { each[it].orEmpty() }
        val out = mutableListOf<Song>()
        val seen = mutableListOf<Triple<String, String, Number>>()
        val max = lists.maxOfOrNull { it.size } ?: 0
        // Takes the i-th song of every source in turn, so QQ [a, b] and NetEase [c] give a, c, b.
        for (i in 0 until max) for (l in lists) {
            val s = l.getOrNull(i) ?: continue
            val k = Triple(norm(s.name), norm(s.artists), s.duration)
            // Durations of 200 and 203 count as a duplicate, but 200 and 204 do not, and every
            // kept key is scanned each time.
            val dup = seen.any { it.first == k.first && it.second == k.second && kotlin.math.abs(it.third.toDouble() - k.third.toDouble()) <= 3 }
            if (!dup) { seen.add(k); out.add(s) }
        }
        return out
    }

    /**
     * NFKC folds full-width forms, so "Hello, World" and "ＨＥＬＬＯ ＷＯＲＬＤ" both become "helloworld".
     */
    fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase()
            .replace(Regex("[\\s\\p{Punct}\u00b7\u30fb\u2019'\u201c\u201d\u2018\u3001\uff0c\u3002\uff01\uff1f\uff1a\uff1b/&]+"), "")
}
