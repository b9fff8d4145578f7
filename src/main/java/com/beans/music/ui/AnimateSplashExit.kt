/*
 * Splash exit step: passes every argument, unchanged and in the same order, to exit.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.runtime.MutableState

internal suspend fun animateSplashExit(
    onFinished: () -> Unit,
    finished: MutableState<Boolean>,
    overlayAlpha: Animatable<Float, AnimationVector1D>,
    exitScale: Animatable<Float, AnimationVector1D>,
) {
    // Suspends until exit returns, so the caller resumes only after exit has returned.
    exit(onFinished, finished, overlayAlpha, exitScale)
}
