/*
 * Holds a serializable local playlist of songs plus source metadata, with defaults that build the
 * id and creation time from the current clock.
 */
package com.beans.music.store

import com.beans.music.model.Song
import kotlinx.serialization.Serializable

/**
 * 本地歌单。id 为 default 或 love 的是特殊歌单。
 */
@Serializable
data class LocalPlaylist(
    val id: String = "userlist_${System.currentTimeMillis()}",
    val name: String = "未命名歌单",
    val songs: List<Song> = emptyList(),
    val createdAt: Long = System.currentTimeMillis(),
    val source: String? = null,
    val sourceListId: String? = null,
    val locationUpdateTime: Long? = null,
    val nameFirst: Boolean = false,
) {
    /**
     * The comparison is exact and case-sensitive, so generated "userlist_" ids are never special.
     */
    val isSpecial: Boolean get() = id == "default" || id == "love"
}
