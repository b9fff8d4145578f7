/*
 * Describes one recommendation card: its text, optional cover, colors, and the song-list request
 * it opens.
 */
package com.beans.music.ui

import androidx.compose.ui.graphics.Color

data class ForYouCard(
    val english: String,
    val badge: String,
    val name: String,
    val desc: String,
    val cover: String?,
    val colors: List<Color>,
    val request: SongListRequest,
)
