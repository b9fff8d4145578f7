/*
 * Holds the discover page's songs, rank cards, playlists and an optional error. Separate loaders
 * can fold their results into one shared Ref.
 */
package com.beans.music.ui

import com.beans.music.model.Playlist
import com.beans.music.model.Song
import kotlin.jvm.internal.Ref

/** 发现页数据：推荐歌曲 + 排行榜卡 + 歌单。 */
data class DiscoverData(
    val songs: List<Song> = emptyList(),
    /** 推荐歌曲卡头标题，默认「推荐」。 */
    val songsTitle: String = "推荐",
    val ranks: List<RankCard> = emptyList(),
    val playlists: List<Playlist> = emptyList(),
    val error: String? = null,
)

/** 发现页各任务的合并写入：[transform] 当前结果并把新结果交给 [onPartial]。 */
internal fun Ref.ObjectRef<DiscoverData>.update(transform: (DiscoverData) -> DiscoverData, onPartial: (DiscoverData) -> Unit) {
    /**
     * The new value is stored before onPartial runs, so the next update builds on it.
     */
    element = transform(element)
    onPartial(element)
}
