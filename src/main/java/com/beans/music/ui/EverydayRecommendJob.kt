/*
 * Fetches 30 daily recommended songs, stores them as the accumulator's songs, then passes the
 * updated snapshot to onPartial.
 */
package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import kotlin.jvm.internal.Ref

internal suspend fun everydayRecommendJob(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    // Any failure becomes an empty list, clearing songs instead of throwing.
    val everydayRecommend = runCatching { KugouMusicApi.everydayRecommend(30) }.getOrDefault(emptyList())

    acc.element = acc.element.copy(
        songs = everydayRecommend,
    )

    onPartial(acc.element)
}
