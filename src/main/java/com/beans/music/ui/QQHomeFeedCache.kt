package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import kotlinx.serialization.Serializable

/** 首页 feed 缓存：账号 uin、保存时刻和各栏。 */
@Serializable
internal data class QQHomeFeedCache(
    val uin: String,
    val fetchedAt: Long,
    val shelves: List<QQMusicApi.HomeShelf>,
)
