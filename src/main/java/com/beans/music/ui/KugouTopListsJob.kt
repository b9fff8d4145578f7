package com.beans.music.ui

import com.beans.music.api.KugouMusicApi
import com.beans.music.model.KugouTopInfo
import kotlin.jvm.internal.Ref

internal suspend fun kugouTopListsJob(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    val topLists = runCatching { KugouMusicApi.topLists(20) }.getOrDefault(emptyList())
    val rankCards = topLists.map { t: KugouTopInfo ->
        RankCard(
            title = t.name,
            subtitle = t.updateFrequency,
            coverURL = t.coverURL,
            request = SongListRequest.KugouRank(t.id, t.name, t.coverURL),
        )
    }
    // Replaces ranks outright; the QQ top-list job writes the same field, so whichever writes
    // last wins.
    acc.element = acc.element.copy(
        ranks = rankCards
    )

    onPartial(acc.element)
}
