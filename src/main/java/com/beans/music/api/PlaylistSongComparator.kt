/*
 * Sorts JSON song entries by the integer KugouMusicApi derives from their "fsort", "sort" or
 * "position" keys; a non-JSONObject argument fails the cast.
 */
package com.beans.music.api

import kotlin.comparisons.compareValues

import org.json.JSONObject

class PlaylistSongComparator<T> : Comparator<T> {
    override fun compare(a: T?, b: T?): Int {
        val ao = a as JSONObject
        val av = with(KugouMusicApi) { int(ao.pick("fsort", "sort", "position")) }
        val bo = b as JSONObject
        val bv = with(KugouMusicApi) { int(bo.pick("fsort", "sort", "position")) }
        return compareValues(av, bv)
    }
}
