/*
 * Flips a song's favorite state by forwarding it to FavoritesStore.toggle.
 */
package com.beans.music.desktop

import com.beans.music.model.Song

/** 收藏 / 取消收藏 */
suspend fun toggleFavorite(song: Song) {
    com.beans.music.store.FavoritesStore.toggle(song)
}
