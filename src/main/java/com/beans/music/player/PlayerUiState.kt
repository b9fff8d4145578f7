/*
 * Immutable snapshot of the player's UI state, replaced whole through copy, as the sleep timer
 * does.
 */
package com.beans.music.player

import com.beans.music.model.Song

data class PlayerUiState(
    val queue: List<Song> = emptyList(),
    val currentIndex: Int = 0,
    val isPlaying: Boolean = false,
    val playWhenReady: Boolean = false,
    val isBuffering: Boolean = false,
    val loadFailed: Boolean = false,
    val playMode: PlayMode = PlayMode.SEQUENTIAL,
    val rate: Float = 1.0f,
    val sleepTimerRemaining: Int = 0,
    val sourceLabel: String? = null,
) {
    /**
     * Null when currentIndex falls outside the queue, including when the queue is empty.
     */
    val currentSong: Song? get() = queue.getOrNull(currentIndex)
}
