package com.beans.music.model

import com.beans.music.core.Prefs
import kotlin.math.max

/**
 * Lyric-timing transforms between playback progress and lyric time, using the
 * user calibration offset stored under [USER_OFFSET_KEY] by default.
 */
object LyricTiming {

    /**
     * The offset is in seconds, and a positive value shows lyrics earlier. With offset 0.5, a line
     * at 10.0 seeks to 9.5, which then displays as 10.0.
     */
    const val USER_OFFSET_KEY = "beans.lyricOffset"

    /**
     * Current-progress transform: apply a user calibration offset (seconds),
     * clamped to >= 0.
     */
    fun effectiveProgress(
        progress: Double,
        userOffset: Double = Prefs.double(USER_OFFSET_KEY),
    ): Double = max(0.0, progress + userOffset)

    /** Seek target for a line: undo the user offset, clamped to >= 0. */
    fun seekTime(
        line: LyricLine,
        userOffset: Double = Prefs.double(USER_OFFSET_KEY),
    ): Double = max(0.0, line.time - userOffset)
}
