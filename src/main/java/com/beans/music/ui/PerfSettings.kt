/*
 * Keeps the smooth-mode flag in a flow loaded from Prefs on first access; set updates the flow and
 * Prefs together.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * 流畅模式开关：`beans.smoothMode`，默认关，持久化到 Prefs。
 */
object PerfSettings {
    private const val KEY = "beans.smoothMode"
    val smooth = MutableStateFlow(Prefs.bool(KEY, false))
    fun set(on: Boolean) { smooth.value = on; Prefs.putBool(KEY, on) }
}
