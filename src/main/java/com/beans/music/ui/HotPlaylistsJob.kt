/*
 * Fetches 18 hot playlists, writes them into the accumulator's playlists field and passes the new
 * snapshot to onPartial.
 */
package com.beans.music.ui

import com.beans.music.api.QQMusicApi
import kotlin.jvm.internal.Ref

internal suspend fun hotPlaylistsJob(
    acc: Ref.ObjectRef<DiscoverData>,
    onPartial: (DiscoverData) -> Unit,
) {
    // Any failure yields an empty list.
    val hotPlaylists = runCatching { QQMusicApi.hotPlaylists(18) }.getOrDefault(emptyList())

    acc.element = acc.element.copy(
        playlists = hotPlaylists,
    )

    onPartial(acc.element)
}
