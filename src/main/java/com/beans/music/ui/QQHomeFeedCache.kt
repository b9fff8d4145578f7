package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import kotlinx.serialization.Serializable

/** 首页 feed 缓存。 */
@Serializable
private data class QQHomeFeedCache(
    val uin: String,
    val fetchedAt: Long,
    val shelves: List<QQMusicApi.HomeShelf>,
)
