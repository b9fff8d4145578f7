/*
 * Looks up songs by numeric id in batches of 50 through musicu, collecting parsed tracks into a
 * map keyed by song id, then returns them in the caller's order.
 */
package com.beans.music.api

import com.beans.music.core.jsonOf
import com.beans.music.model.Song

internal suspend fun fetchSongsByIds(ids: List<Long>): List<Song> {
    with(QQMusicApi) {
        val result = HashMap<Long, Song>()
        // Duplicates are removed before batching, so 120 ids containing 20 repeats take two
        // requests of 50.
        for (chunk in ids.distinct().chunked(50)) {
            val json = musicu(
                jsonOf(
                    "comm" to mapOf("ct" to 24, "cv" to 0),
                    "req_0" to mapOf(
                        "module" to "music.trackInfo.UniformRuleCtrl",
                        "method" to "CgiGetTrackInfo",
                        "param" to mapOf(
                            "ids" to chunk,
                            "types" to List(chunk.size) { 0 },
                        ),
                    ),
                ),
                timeout = 10L,
            )
            for (t in json.nestedArray("req_0", "data", "tracks")) {
                song(t)?.let { result[it.id] = it }
            }
        }
        // A repeated input id yields its song again, and ids the service omitted or song()
        // rejected are dropped.
        return ids.mapNotNull { result[it] }
    }
}
