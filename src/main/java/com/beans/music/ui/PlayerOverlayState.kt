/*
 * Tracks how far the full-screen player covers the screen through the animated value shown.
 * covered is derived and turns true only once that value reaches 1 (0.98 still reads false), while
 * progress returns the raw value.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.Stable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 全屏播放页的"覆盖度"状态: [shown] 为其动画值, 到 1 即完全覆盖。
 */
@Stable
class PlayerOverlayState internal constructor(
    internal val shown: Animatable<Float, AnimationVector1D>,
    composed: Boolean
) {
    /** 播放页当前是否参与组合。 */
    var composed: Boolean by mutableStateOf(composed)
        /**
         * Only code in this module can change this; other callers can only observe it.
         */
        internal set

    /** 覆盖度已到 1 时为 true。 */
    val covered: Boolean by derivedStateOf { shown.value >= 1f }

    /** 当前动画值。 */
    val progress: Float
        get() = shown.value
}
