/*
 * Holds search results of one kind: songs, artists or albums. The class is sealed, so an
 * exhaustive when needs only these three cases.
 */
package com.beans.music.ui

import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Song

sealed class SearchResult {
    data class Songs(val items: List<Song>) : SearchResult()
    data class Artists(val items: List<Artist>) : SearchResult()
    data class Albums(val items: List<Album>) : SearchResult()
}
