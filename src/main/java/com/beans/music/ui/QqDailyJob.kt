/*
 * Loads 30 QQ daily picks and their title into the accumulated DiscoverData via acc.update.
 */
package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

/** QQ 每日推荐 30 首；请求失败时歌曲为空并保留原标题。 */
internal suspend fun CoroutineScope.qqDailyJob(acc: Ref.ObjectRef<DiscoverData>, onPartial: (DiscoverData) -> Unit) {
    // daily stays nullable so the title can fall back below.
    val daily = runCatching { QQMusicApi.dailyForYou(30) }.getOrNull()
    acc.update({ it.copy(songs = daily?.songs.orEmpty(), songsTitle = daily?.title ?: it.songsTitle) }, onPartial)
}
