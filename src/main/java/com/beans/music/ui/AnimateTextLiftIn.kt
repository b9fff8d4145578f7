/*
 * Text lift-in: suspends while the lift offset settles to 0 over 450 ms.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween

internal suspend fun animateTextLiftIn(textLift: Animatable<Float, AnimationVector1D>) {
    // Zero is the resting position; whatever start value the caller set, such as 20, eases down to
    // it with FastOutSlowIn.
    textLift.animateTo(
        targetValue = 0f,
        animationSpec = tween(
            durationMillis = 450,
            easing = FastOutSlowInEasing,
        ),
    )
}
