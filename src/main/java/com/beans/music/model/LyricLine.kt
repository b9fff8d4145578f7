/*
 * Timed lyric line (seconds) with optional translation; id defaults to a random UUID.
 */
package com.beans.music.model

import java.util.UUID

data class LyricLine(
    val time: Double,
    val text: String,
    val translation: String? = null,
    val id: String = UUID.randomUUID().toString(),
)
