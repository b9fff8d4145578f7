/*
 * Seeds from the love playlist, account favourites and history are mixed, similar songs are
 * fetched per seed concurrently, then interleaved round-robin with duplicates and liked songs
 * dropped; songKey is the identity for all deduplication.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import java.util.Calendar
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

/**
 * 按口味推荐：取本地“喜欢”歌单、QQ 账号收藏和听歌历史里的歌当种子，
 * 逐首并发取相似的歌，再轮着混起来 → 风格和你口味接近的歌。
 *
 * 种子不够（少于 3 首）或结果少于 10 首就返回 null。
 */
suspend fun CoroutineScope.similarToTaste(limit: Int): QQMusicApi.DailyResult? {
    val loved = LocalLibraryStore.playlists.value.firstOrNull { it.id == "love" }?.songs.orEmpty()
    // QQ 账号的收藏歌曲（需登录；拉取失败就当空）
    val qqFav: List<Song> =
        if (QQMusicApi.auth.loggedIn) runCatching { QQMusicApi.favoriteSongs(60) }.getOrDefault(emptyList()) else emptyList()
    val recent = PlayerController.history.value
    val pool = (loved.take(80) + qqFav + recent.take(40)).distinctBy { songKey(it) }
    if (pool.size < 3) return null

    // 每日换口味种子（同一天稳定），最多 6 首种子
    val seed = Calendar.getInstance().get(Calendar.DAY_OF_YEAR) + Calendar.getInstance().get(Calendar.YEAR) * 400
    val seeds = pool.shuffled(Random(seed)).take(6)

    // 各种子并发取相似歌，再轮着取；剔除已喜欢/已收藏的
    val perSeed = seeds.map { s -> async { similarSongsFor(s) } }.map { it.await() }
    val exclude = (loved + qqFav).map { songKey(it) }.toMutableSet()
    val merged = mutableListOf<Song>()
    val maxLen = perSeed.maxOfOrNull { it.size } ?: 0
    // Round-robin: lists of sizes 3 and 1 give A0, B0, A1, A2.
    for (i in 0 until maxLen) {
        for (list in perSeed) {
            val track = list.getOrNull(i) ?: continue
            // add returns false for known keys, dropping liked songs and repeats across seeds.
            if (exclude.add(songKey(track))) merged.add(track)
        }
    }
    BeansLogger.log("按口味推荐：种子 ${seeds.size} 首（${seeds.joinToString("、") { it.name }}），得到 ${merged.size} 首", LogLevel.INFO)
    // The threshold applies before take(limit).
    if (merged.size < 10) return null
    return QQMusicApi.DailyResult("为你推荐", merged.take(limit), "similar")
}

private fun songKey(s: Song): String =
    "${MultiSearch.norm(s.name)}|${MultiSearch.norm(s.artists.split(" / ", "、").first())}"
