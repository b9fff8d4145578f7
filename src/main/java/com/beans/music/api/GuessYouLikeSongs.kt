/*
 * Builds a recommended song list: a logged-in user gets up to six rounds of radio requests with
 * duplicates dropped, and otherwise taste-based picks and then daily picks are used.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.jsonOf
import com.beans.music.model.Song
import java.util.concurrent.CancellationException

internal suspend fun QQMusicApi.guessYouLikeSongs(limit: Int): List<Song> {
    if (auth.loggedIn) {
        // Keyed by identityKey with insertion order kept, so a repeat track from a later round is
        // ignored and first-seen order survives.
        val collected = LinkedHashMap<String, Song>()
        repeat(6) { round ->
            if (collected.size >= limit) return@repeat
            // Ids already collected go out with each request.
            val payload = jsonOf(
                "comm" to mobileComm(),
                "req_0" to mapOf(
                    "module" to "music.radioProxy.MbTrackRadioSvr",
                    "method" to "get_radio_track",
                    "param" to mapOf(
                        "id" to 99,
                        "num" to 10,
                        "from" to 0,
                        "scene" to 0,
                        "song_ids" to collected.values.map { it.id },
                    ),
                ),
            )
            // A failed round becomes null and is skipped, but cancellation is rethrown so the
            // coroutine still stops.
            val obj = try {
                musicu(payload, cookieHeader = auth.cookieHeader, timeout = 10L)
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (_: Exception) {
                null
            }
            if (obj != null) {
                for (t in nestedArray(obj, arrayOf("req_0", "data", "tracks"))) {
                    song(t)?.let { s -> collected.putIfAbsent(s.identityKey, s) }
                }
            }
        }
        // Fewer than five songs falls through even when limit is smaller: limit 3 with 4 collected
        // still goes to taste picks.
        if (collected.size >= 5) {
            return collected.values.take(limit)
        }
        BeansLogger.log("QQ 猜你喜欢电台没拿到歌（${collected.size} 首），改用按口味推荐", LogLevel.INFO)
    }
    val taste = try {
        similarToTaste(limit)
    } catch (cancellation: CancellationException) {
        throw cancellation
    } catch (_: Exception) {
        null
    }
    if (taste != null) {
        return taste.songs
    }
    return dailyForYou(limit).songs
}
