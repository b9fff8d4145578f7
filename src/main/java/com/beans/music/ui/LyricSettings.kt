/*
 * Shares the lyric size as a flow loaded from Prefs on first access, with MEDIUM for unknown
 * stored names; set updates the flow, then persists the name.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/** 歌词字号预设——进程级共享，持久化到 Prefs。 */
object LyricSettings {
    private const val KEY = "beans.lyricSize"

    val size = MutableStateFlow(
        LyricSize.entries.firstOrNull { it.name == Prefs.string(KEY) } ?: LyricSize.MEDIUM
    )

    fun set(s: LyricSize) {
        size.value = s
        Prefs.putString(KEY, s.name)
    }
}
