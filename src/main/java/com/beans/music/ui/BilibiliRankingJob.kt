/*
 * Loads the Bilibili music ranking into the songs field of the accumulated DiscoverData via
 * acc.update.
 */
package com.beans.music.ui

import com.beans.music.api.BilibiliApi
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** B站音乐排行榜流，结果写入歌曲列表。 */
internal suspend fun CoroutineScope.bilibiliRankingJob(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    // Errors or null become an empty list.
    val songs = runCatching { BilibiliApi.musicRanking() }.getOrNull().orEmpty()
    acc.update({ it.copy(songs = songs) }, onPartial)
}
