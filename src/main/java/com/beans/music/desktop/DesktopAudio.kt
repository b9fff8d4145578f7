/*
 * Holds the desktop volume and mute state as flows seeded from Prefs. Each setter updates its
 * flow, saves the value, then calls onChange with both current values, so a listener always
 * receives the full pair.
 */
package com.beans.music.desktop

import com.beans.music.core.Prefs
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 桌面端的「音量 / 静音」状态：初值从 [Prefs] 读，改动时落盘，并通过 [onChange] 通知出去。
 */
object DesktopAudio {

    private const val VOLUME_KEY = "desktop.volume"
    private const val MUTED_KEY = "desktop.muted"

    /**
     * The saved value is clamped on load too, so a stored 1.5 starts as 1.0. When nothing is
     * stored the default is 0.8.
     */
    private val _volume = MutableStateFlow(Prefs.double(VOLUME_KEY, 0.8).toFloat().coerceIn(0f, 1f))
    val volume: StateFlow<Float> = _volume.asStateFlow()

    private val _muted = MutableStateFlow(Prefs.bool(MUTED_KEY, false))
    val muted: StateFlow<Boolean> = _muted.asStateFlow()

    /** 音量或静音改动后触发，参数为当前音量和静音状态。 */
    @Volatile var onChange: ((volume: Float, muted: Boolean) -> Unit)? = null

    fun setVolume(v: Float) {
        _volume.value = v.coerceIn(0f, 1f)
        Prefs.putDouble(VOLUME_KEY, _volume.value.toDouble())
        // Reads back the clamped flow value, so setVolume(1.3) saves and reports 1.0 rather than
        // the raw argument.
        onChange?.invoke(_volume.value, _muted.value)
    }

    fun setMuted(m: Boolean) {
        _muted.value = m
        Prefs.putBool(MUTED_KEY, m)
        onChange?.invoke(_volume.value, m)
    }
}
