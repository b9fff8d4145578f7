/*
 * Holds the current ThemeMode in a process-wide StateFlow, seeded from Prefs and written back
 * there on every set.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/** 全局主题模式状态（持久化到 Prefs）。 */
object ThemeSettings {
    private const val KEY = "beans.themeMode"
    /**
     * A missing or unknown stored name falls back to SYSTEM.
     */
    val mode = MutableStateFlow(
        ThemeMode.entries.firstOrNull { it.name == Prefs.string(KEY) } ?: ThemeMode.SYSTEM,
    )

    fun set(m: ThemeMode) {
        mode.value = m
        Prefs.putString(KEY, m.name)
    }
}
