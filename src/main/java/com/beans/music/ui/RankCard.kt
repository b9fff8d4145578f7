/*
 * Data for one ranking card: two text lines, an optional cover URL and a song-list request.
 */
package com.beans.music.ui

data class RankCard(
    val title: String,
    val subtitle: String,
    val coverURL: String?,
    val request: SongListRequest,
)
