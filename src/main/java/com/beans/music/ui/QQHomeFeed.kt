package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import com.beans.music.core.Prefs
import kotlinx.serialization.Serializable

/**
 * Disk-cached QQ home feed, tagged with the account uin and the time it was saved.
 */
@Serializable
private data class QQHomeFeedCache(
    val uin: String,
    val ts: Long,
    val shelves: List<QQMusicApi.HomeShelf>,
)

/**
 * Single preferences slot holding one JSON-encoded QQHomeFeedCache; each save overwrites it,
 * whatever the uin, so only the most recent account's feed is stored.
 */
private const val QQ_HOME_CACHE_KEY = "beans.qq.homefeed.v1"

/* Fresh QQ cache write: uin-tag the fetched shelves. */
private fun saveQQHomeFeed(uin: String, fresh: List<QQMusicApi.HomeShelf>) = Prefs.putString(
    QQ_HOME_CACHE_KEY,
    Prefs.json.encodeToString(
        QQHomeFeedCache.serializer(),
        QQHomeFeedCache(uin, System.currentTimeMillis(), fresh)
    )
)

/* Fetches the current QQ home feed shelves. */
private suspend fun fetchQQHomeFeed(): List<QQMusicApi.HomeShelf> = QQMusicApi.homeFeed()
