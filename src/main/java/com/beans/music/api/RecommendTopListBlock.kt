/*
 * Wraps one chart fetch so any failure except cancellation becomes null instead of an exception.
 */
package com.beans.music.api

import com.beans.music.model.Song

internal class RecommendTopListBlock(
    private val topId: Long,
    private val per: Int,
) {

    suspend operator fun invoke(): List<Song>? = try {
        QQMusicApi.topListSongs(topId, per)
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
