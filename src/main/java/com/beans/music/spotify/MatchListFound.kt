/*
 * Matches each track of a Spotify list concurrently, giving one nullable Song per track in the
 * list's order.
 */
package com.beans.music.spotify

import com.beans.music.model.Song
import com.beans.music.spotify.SpotifyImporter.matchTrack
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore

suspend fun matchListFound(
    list: SpotifyImporter.SpotifyList,
    gate: Semaphore,
    done: AtomicInteger,
    onProgress: (Int, Int) -> Unit,
): List<Song?> = coroutineScope {
    // Every call shares the same gate and done counter; if any matchTrack throws, coroutineScope
    // cancels the rest and rethrows.
    list.tracks.map { t ->
        async { matchTrack(gate, t, done, list, onProgress) }
    }.awaitAll()
}
