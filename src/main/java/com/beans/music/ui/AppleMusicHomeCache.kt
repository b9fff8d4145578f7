/*
 * Memoizes chart results per storefront in a concurrent map. charts returns the cached entry
 * unless force is set, while cached never fetches.
 */
package com.beans.music.ui

import com.beans.music.applemusic.AppleMusicApi
import java.util.concurrent.ConcurrentHashMap

object AppleMusicHomeCache {
    private val charts = ConcurrentHashMap<String, AppleMusicApi.Charts>()

    suspend fun charts(storefront: String, force: Boolean = false): AppleMusicApi.Charts {
        if (!force) charts[storefront]?.let { return it }
        return AppleMusicApi.charts(storefront).also { charts[storefront] = it }
    }

    fun cached(storefront: String): AppleMusicApi.Charts? = charts[storefront]
}
