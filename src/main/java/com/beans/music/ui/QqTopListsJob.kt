/*
 * Turns QQ top lists into rank cards, replaces the accumulator's ranks with them and passes the
 * result to onPartial. A failed fetch produces no cards.
 */
package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import com.beans.music.model.QQTopInfo
import kotlin.jvm.internal.Ref

internal suspend fun qqTopListsJob(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    val topLists = runCatching { QQMusicApi.topLists() }.getOrDefault(emptyList())
    // Subtitles join up to two top song names, so [A, B, C] gives "A / B" and [A] gives just "A".
    val rankCards = topLists.map { t: QQTopInfo ->
        val songs = t.topSongNames.take(2).joinToString(" / ")
        // Fall back to the list's own subtitle when it has no top songs
        val subTitle = if (songs.isEmpty()) t.subTitle else songs

        RankCard(
            title = t.name,
            subtitle = subTitle,
            coverURL = t.coverURL,
            request = SongListRequest.QQTop(t.id, t.name, t.coverURL),
        )
    }

    acc.element = acc.element.copy(
        ranks = rankCards
    )

    onPartial(acc.element)
}
