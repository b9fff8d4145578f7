/*
 * Fetches NetEase home playlists for the given login state into the accumulated DiscoverData via
 * acc.update.
 */
package com.beans.music.ui

import com.beans.music.api.NetEaseApi
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** 网易云首页推荐歌单流：按登录状态取 18 个，请求失败时为空列表。 */
internal suspend fun CoroutineScope.netEaseHomePlaylistsJob(loggedIn: Boolean, acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    val playlists = runCatching { NetEaseApi.recommendedHomePlaylists(loggedIn = loggedIn, count = 18) }.getOrNull().orEmpty()
    // Replaces the whole playlists field rather than appending.
    acc.update({ it.copy(playlists = playlists) }, onPartial)
}
