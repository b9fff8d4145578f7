package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.delay

/**
 * Staggered reveal: waits 40 ms per index (the index capped at ten) before
 * easing the progress up to 1.
 */
internal suspend fun revealInStep(index: Int, progress: Animatable<Float, AnimationVector1D>) {
    // Index 3 waits 120 ms; negative indexes start at once, and anything past 10 waits 400 ms.
    delay(40L * index.coerceIn(0, 10))
    progress.animateTo(1f, tween(250, easing = Motion.easeOutCubic))
}
