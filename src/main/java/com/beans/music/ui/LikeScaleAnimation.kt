package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Like-press popup: the heart punches in, an expanding ring pops out, and
 * the whole thing settles back to full size. Unliking just dips and settles.
 */
internal suspend fun CoroutineScope.likeScaleAnimation(
    nowLiked: Boolean,
    scale: Animatable<Float, AnimationVector1D>,
    burst: Animatable<Float, AnimationVector1D>,
) {
    if (nowLiked) {
        // animateTo suspends, so the ring only starts once this 80 ms dip has finished.
        scale.animateTo(0.6f, tween(80))
        if (!Motion.car) {
            // The ring is fire-and-forget; the scale settles alongside it.
            launch {
                // Snapping to 0 replays the ring from the start on every like.
                burst.snapTo(0f)
                burst.animateTo(1f, tween(520, easing = Motion.easeOutCubic))
            }
        }
        scale.animateTo(1f, Motion.bouncy())
    } else {
        scale.animateTo(0.85f, tween(80))
        scale.animateTo(1f, Motion.smooth())
    }
}
