/*
 * Fetches radar song recommendations page by page from 1 to pages into one list. It stops early on
 * a failed call, a missing data block or HasMore being false, keeps the songs earlier pages gave,
 * and removes duplicates by identityKey.
 */
package com.beans.music.api

import com.beans.music.core.jsonOf
import com.beans.music.model.Song

internal class RadarSongsBlock(private val pages: Int) {

    suspend operator fun invoke(): List<Song> {
        val out = mutableListOf<Song>()
        for (p in 1..pages) {
            val payload = jsonOf(
                "comm" to QQMusicApi.homeComm(),
                "req_0" to mapOf(
                    "module" to "music.recommend.TrackRelationServer",
                    "method" to "GetRadarSong",
                    "param" to mapOf(
                        "Page" to p, "ReqType" to 0,
                        "FavSongs" to emptyList<Any>(),
                        "EntranceSongs" to emptyList<Any>(),
                    ),
                ),
            )
            val cookie = if (QQMusicApi.auth.loggedIn) QQMusicApi.auth.cookieHeader else ""
            // Cancellation is rethrown so the coroutine stops; any other failure ends paging
            // through break, keeping the songs already gathered.
            val resp = try {
                QQMusicApi.musicu(payload, cookie, 10L)
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: break
            val data = resp.optJSONObject("req_0")?.optJSONObject("data") ?: break
            val vec = data.optJSONArray("VecSongs") ?: break
            for (i in 0 until vec.length()) {
                // Entries without a Track object, or that song() rejects, are skipped.
                val track = vec.optJSONObject(i)?.optJSONObject("Track") ?: continue
                QQMusicApi.song(track)?.let { out.add(it) }
            }
            if (!data.optBoolean("HasMore") || p == pages) break
        }
        return out.distinctBy { it.identityKey }
    }
}
