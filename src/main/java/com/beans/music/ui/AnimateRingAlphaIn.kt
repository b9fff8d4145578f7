/*
 * Ring fade-in: suspends until the ring alpha reaches full opacity.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

internal suspend fun animateRingAlphaIn(ringAlpha: Animatable<Float, AnimationVector1D>) {
    // Uses tween's default easing, over 380 ms from the current alpha.
    ringAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(durationMillis = 380),
    )
}
