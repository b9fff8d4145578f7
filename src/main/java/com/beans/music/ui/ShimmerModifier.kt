package com.beans.music.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * The loading sweep: a faint band of the content color scrolling across the
 * content on repeat. Under reduced motion it is the identity.
 */
internal fun Modifier.shimmer(): Modifier = composed {
    // Returns before the infinite transition is created, so nothing animates or redraws.
    if (Motion.reduced) return@composed this
    val base = LocalContentColor.current
    val transition = rememberInfiniteTransition(label = "shimmer")
    // Restart jumps t back to 0 every 1200 ms, so the sweep always runs left to right.
    val t by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(1200, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "shimmerT",
    )
    this.drawWithContent {
        // Content is drawn first, so the band lies on top of it.
        drawContent()
        // A 60%-wide band entering from off-screen and exiting past the
        // right edge, at a low alpha.
        val w = size.width
        // With width 100, t=0 puts the band at -100..-40 and t=1 at 100..160, both outside the
        // content.
        val x = -w + 2 * w * t
        drawRect(
            brush = Brush.horizontalGradient(
                colors = listOf(
                    Color.Transparent,
                    base.copy(alpha = 0.10f),
                    Color.Transparent,
                ),
                startX = x,
                endX = x + w * 0.6f,
            ),
        )
    }
}
