package com.beans.music.model

/**
 * 通用专辑模型。
 */
data class Album(
    val id: String,
    val name: String,
    val artistName: String,
    val coverURL: String?,
    /** 数据源 */
    val source: SongSource,
    val trackCount: Int? = null,
)
