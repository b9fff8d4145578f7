/*
 * Picks the home-page daily list by working down from a saved cache to the network sources and
 * finally a chart fallback, returning at the first that yields songs. The cache is one JSON entry
 * under a fixed preference key, matched to the current uin ("0" when logged out). It is used only
 * if it holds at least ten songs, or any songs for a feed list. The nested save stamps each stored
 * result with today's date and the time the call started.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * 首页「每日为你推荐」：
 * ① 落盘有效 → 直接用（qq_daily 限 30 分钟内；其他类型限当天，登录态下另限 30 分钟内）；
 * ② 已登录 → 由 feed 取每日 30 首，成功即落盘；
 * ③ feed 失败 → 沿用落盘的每日 30 首；
 * ④ 当天落盘的其他推荐 → 直接用；
 * ⑤ 否则 similarToTaste → charts 降级（charts 结果不落盘）。
 */
internal suspend fun dailyForYou(limit: Int): QQMusicApi.DailyResult {
    // The day string is compared with the cached day, so "today" follows the device's default time
    // zone.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
    val today = sdf.format(Date())
    val uin = if (QQMusicApi.auth.loggedIn) QQMusicApi.auth.uin else "0"
    val now = System.currentTimeMillis()
    val cache = Prefs.string("beans.qq.daily.v1")
        ?.let { runCatching { Prefs.json.decodeFromString(QQMusicApi.DailyCache.serializer(), it) }.getOrNull() }
        ?.takeIf { it.uin == uin && (it.songs.size >= 10 || (it.kind == "qq_daily" && it.songs.isNotEmpty())) }
    // 1_800_000L = 30 分钟
    val cacheHasFreshDaily = cache != null && (
        if (cache.kind == "qq_daily") now - cache.fetchedAt < 1_800_000L else cache.day == today
    )
    // A non-feed list already had to be from today. When logged in it must also be under 30
    // minutes old, so one saved 40 minutes ago gives the feed another try.
    if (cache != null && cacheHasFreshDaily && (cache.kind == "qq_daily" || !QQMusicApi.auth.loggedIn || now - cache.fetchedAt < 1_800_000L)) {
        return QQMusicApi.DailyResult(cache.title, cache.songs, cache.kind)
    }

    // The stored fetchedAt is the `now` read at entry, not the moment of writing.
    fun save(result: QQMusicApi.DailyResult) {
        Prefs.putString("beans.qq.daily.v1", Prefs.json.encodeToString(
            QQMusicApi.DailyCache.serializer(),
            QQMusicApi.DailyCache(today, uin, result.title, result.kind, result.songs, now)))
    }

    // ② 由 feed 取每日 30 首；内容与上次落盘不同时记一条日志
    if (QQMusicApi.auth.loggedIn) {
        // Cancellation is rethrown so coroutine cancellation still propagates. Any other failure
        // becomes null and falls through to the saved list.
        val daily = try {
            QQMusicApi.daily30FromFeed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        }
        if (daily != null) {
            // Only a saved feed list is compared. The comparison is ordered, so a reshuffle of the
            // same songs is also logged.
            val oldKeys = cache?.takeIf { c -> c.kind == "qq_daily" }?.songs?.map { s -> s.identityKey }
            if (oldKeys != null && oldKeys != daily.songs.map { s -> s.identityKey }) {
                BeansLogger.log("QQ 每日30首已换成新的一份", LogLevel.INFO)
            }
            save(daily)
            return daily
        }
        // ③ feed 失败 → 沿用落盘的每日 30 首
        if (cache != null && cache.kind == "qq_daily") {
            return QQMusicApi.DailyResult(cache.title, cache.songs, cache.kind)
        }
    }
    // ④ 当天落盘的其他推荐
    if (cache != null && cache.kind != "qq_daily" && cache.day == today) {
        return QQMusicApi.DailyResult(cache.title, cache.songs, cache.kind)
    }
    // ⑤ 降级：similarToTaste（失败视为无结果）→ charts
    val sim = try {
        QQMusicApi.similarToTaste(limit)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // Errors from recommendSongs are not caught and reach the caller.
    val fresh = sim ?: QQMusicApi.DailyResult("QQ 推荐", QQMusicApi.recommendSongs(limit), kind = "charts")
    // Chart results are never saved, so the next call tries similarToTaste again.
    if (fresh.kind != "charts") save(fresh)
    return fresh
}
