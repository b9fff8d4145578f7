/*
 * Returns songs similar to a seed, using positive QQ ids directly and otherwise a matched QQ
 * song's id.
 */
package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.util.concurrent.CancellationException

internal suspend fun QQMusicApi.similarTasteSeedSongs(seed: Song): List<Song> {
    val seedId = when {
        seed.source == SongSource.QQ && seed.id > 0L -> seed.id
        else -> findSameSong(seed)?.id
    } ?: return emptyList()
    if (seedId <= 0L) return emptyList()

    // Other failures yield an empty list; cancellation is rethrown so it still propagates.
    val similar = try {
        similarSongs(seedId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    return similar.orEmpty()
}
