/*
 * Shares the player style across the app as a flow, loaded from and saved to Prefs.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 播放器风格设置（持久化 + 全局共享）。
 */
object PlayerStyleSettings {
    private const val KEY = "beans.playerStyle"

    /**
     * Falls back to COVER when the stored name matches no entry.
     */
    val style = MutableStateFlow(
        PlayerStyle.entries.firstOrNull { it.name == Prefs.string(KEY) }
            ?: PlayerStyle.COVER
    )

    fun set(s: PlayerStyle) {
        style.value = s
        Prefs.putString(KEY, s.name)
    }
}
