/*
 * Requests daily and personalized playlists concurrently, counts a null result as empty, then
 * lists daily ones first, drops repeated ids and keeps at most limit.
 */
package com.beans.music.api

import com.beans.music.model.Playlist

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal suspend fun CoroutineScope.mergeRecommendedHomePlaylists(
    limit: Int,
): List<Playlist> {
    val dailyDeferred = async { NetEaseApi.quiet { NetEaseApi.recommendResource() } }
    val recommendedDeferred = async {
        NetEaseApi.quiet { NetEaseApi.personalizedPlaylists(limit) }
    }
    val daily = dailyDeferred.await().orEmpty()
    val recommended = recommendedDeferred.await().orEmpty()
    // Drop playlists already seen by id, keeping the first occurrence
    val seen = HashSet<Long>()
    // Daily ids [1,2] plus recommended [2,3] with limit 2 yield [1,2].
    return (daily + recommended)
        .filter { seen.add(it.id) }
        .take(limit)
}
