package com.beans.music.api

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.util.concurrent.CancellationException

internal suspend fun QQMusicApi.similarSeedSongs(seed: Song): List<Song> {
    // Only ids in the unsigned 32-bit range are used directly; otherwise look up the matching QQ song
    val qqId = if (seed.source == SongSource.QQ && seed.id in 1..UInt.MAX_VALUE.toLong()) {
        seed.id
    } else {
        findSameSong(seed)?.id
    } ?: return emptyList()

    if (qqId <= 0L) return emptyList()
    // Request failures give an empty result, but cancellation is rethrown so the coroutine still
    // stops.
    val similar = try {
        similarSongs(qqId)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
    // The seed is removed from its own results.
    return similar.orEmpty()
        .filter { it.identityKey != seed.identityKey }
}
