package com.beans.music.player

/**
 * Lyric-in-metadata toggle. [start] does nothing here.
 */
object LyricMetadata {
    /**
     * Off by default until a caller sets it.
     */
    var enabled: Boolean = false

    fun start() {}
}
