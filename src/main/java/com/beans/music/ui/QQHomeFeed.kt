package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import com.beans.music.core.Prefs

/**
 * Single preferences slot holding one JSON-encoded QQHomeFeedCache; each save overwrites it,
 * whatever the uin, so only the most recent account's feed is stored.
 */
private const val QQ_HOME_CACHE_KEY = "beans.qq.homefeed.v1"

/* Cached shelves of [uin]; another account's or an unreadable cache gives none. */
internal fun loadQQHomeFeed(uin: String): List<QQMusicApi.HomeShelf> = runCatching {
    Prefs.json.decodeFromString(QQHomeFeedCache.serializer(), Prefs.string(QQ_HOME_CACHE_KEY)!!)
}.getOrNull()?.takeIf { it.uin == uin }?.shelves.orEmpty()

/* Fresh QQ cache write: uin-tag the fetched shelves. */
internal fun saveQQHomeFeed(uin: String, fresh: List<QQMusicApi.HomeShelf>) = Prefs.putString(
    QQ_HOME_CACHE_KEY,
    Prefs.json.encodeToString(
        QQHomeFeedCache.serializer(),
        QQHomeFeedCache(uin, System.currentTimeMillis(), fresh)
    )
)

/* Fetches the current QQ home feed shelves. */
internal suspend fun fetchQQHomeFeed(): List<QQMusicApi.HomeShelf> = QQMusicApi.homeFeed()
