package com.beans.music.model

/** QQ音乐排行榜信息 */
data class QQTopInfo(
    val id: Long,
    val name: String,
    val subTitle: String,
    val topSongNames: List<String>,
    val coverURL: String?,
)
