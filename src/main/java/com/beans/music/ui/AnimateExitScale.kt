/*
 * Exit effect: suspends while the given scale animates up to 1.12 over 380 ms, so callers can run
 * it in sequence before later steps.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

// ---------------------------------------------------------------------------
// 退场：轻微放大。
// ---------------------------------------------------------------------------

internal suspend fun animateExitScale(exitScale: Animatable<Float, AnimationVector1D>) {
    // Eases from the current value, so a scale of 1.0 grows by 12%; starting another animation on
    // the same Animatable cancels this one.
    exitScale.animateTo(
        targetValue = 1.12f,
        animationSpec = tween(durationMillis = 380, easing = FastOutSlowInEasing),
    )
}
