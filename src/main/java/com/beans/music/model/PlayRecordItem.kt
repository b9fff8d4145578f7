/*
 * Pairs a song with the number of times it was played.
 */
package com.beans.music.model

data class PlayRecordItem(
    val song: Song,
    val playCount: Int,
)
