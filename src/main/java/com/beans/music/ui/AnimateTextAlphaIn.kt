/*
 * Text fade-in: suspends while the text alpha rises to 1 over 450 ms.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateTextAlphaIn(textAlpha: Animatable<Float, AnimationVector1D>) {
    // Uses the same duration and easing as animateTextLiftIn, so if both are launched together the
    // fade and the lift finish at once.
    textAlpha.animateTo(
        targetValue = 1f,
        animationSpec = tween(
            durationMillis = 450,
            easing = FastOutSlowInEasing,
        ),
    )
}
