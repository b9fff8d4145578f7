/*
 * Requests 18 Kugou recommended playlists and writes them into the accumulated DiscoverData via
 * acc.update.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** 酷狗推荐歌单流，请求失败时为空列表。 */
internal suspend fun CoroutineScope.kugouPlaylistsJob(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    val playlists = runCatching { KugouMusicApi.recommendPlaylists(18) }.getOrNull().orEmpty()
    // Only playlists is replaced; other fields keep their current values.
    acc.update({ it.copy(playlists = playlists) }, onPartial)
}
