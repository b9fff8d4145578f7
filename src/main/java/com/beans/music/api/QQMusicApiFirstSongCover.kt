/*
 * Returns the first song's cover URL, or null for an empty playlist.
 */
package com.beans.music.api

internal suspend fun firstSongCover(listID: Long): String? =
    QQMusicApi.playlistSongsLimited(listID, null, 1).firstOrNull()?.coverURL
