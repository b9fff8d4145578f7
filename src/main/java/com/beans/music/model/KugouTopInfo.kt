package com.beans.music.model

/** 酷狗榜单(排行榜)元信息 */
data class KugouTopInfo(
    /** 榜单 id */
    val id: Long,
    val name: String,
    /** 更新频率文案 */
    val updateFrequency: String,
    val coverURL: String?,
)
