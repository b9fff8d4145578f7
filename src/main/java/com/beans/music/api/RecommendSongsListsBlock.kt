/*
 * Fetches three fixed charts concurrently in the caller's scope and awaits them in id order; a
 * failed chart yields null in its slot.
 */
package com.beans.music.api

import com.beans.music.model.Song
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class RecommendSongsListsBlock(private val per: Int) {

    suspend operator fun invoke(scope: CoroutineScope): List<List<Song>?> {
        val tops = listOf(26L, 27L, 62L)
        return tops
            .map { tid ->
                scope.async { RecommendTopListBlock(tid, per).invoke() }
            }
            .map { deferred -> deferred.await() }
    }
}
