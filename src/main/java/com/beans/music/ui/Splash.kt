/*
 * Shows a one-shot launch overlay driven by a single timeline in a LaunchedEffect. The ring and
 * side images fade in while the wordmark fades in and rises; after a hold, the exit scales the
 * content and fades the overlay. Each animated value is a remembered Animatable that composition
 * or a graphicsLayer block reads every frame. Once the exit completes, the finished flag makes the
 * composable draw nothing at all.
 */
package com.beans.music.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.beans.music.R
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** 启动画面：光环与图标淡入、字标上浮，停留片刻后放大淡出，结束时调用 [onFinished]。 */
@Composable
fun Splash(onFinished: () -> Unit) {
    // Setting this to true makes the composable return early, which removes the overlay and its
    // pointer handler from the screen.
    val finished = remember { mutableStateOf(false) }
    val overlayAlpha = remember { Animatable(1f) }
    val exitScale = remember { Animatable(1f) }
    val ringAlpha = remember { Animatable(0f) }
    val textAlpha = remember { Animatable(0f) }
    // The wordmark's offset is in dp and starts 24 dp below its resting place.
    val textLift = remember { Animatable(24f) }
    // The effect is keyed on Unit, so it runs once when Splash enters composition, and the
    // recompositions the animations cause never restart it.
    LaunchedEffect(Unit) {
        // The ring fade runs alongside the rest. The text fade starts 150 ms later, and the lift
        // suspends the effect, so the 900 ms hold counts from the end of the lift.
        launch { animateRingAlphaIn(ringAlpha) }
        delay(150)
        launch { animateTextAlphaIn(textAlpha) }
        animateTextLiftIn(textLift)
        delay(900)
        animateSplashExit(onFinished, finished, overlayAlpha, exitScale)
    }
    if (finished.value) return
    Box(Modifier.fillMaxSize().alpha(overlayAlpha.value).background(MaterialTheme.colorScheme.background)
        .pointerInput(Unit) {}, contentAlignment = Alignment.Center) {
        // The scale is read inside the layer block, so each exit frame only redraws the layer and
        // does not recompose the column.
        Column(Modifier.graphicsLayer { scaleX = exitScale.value; scaleY = exitScale.value },
            horizontalAlignment = Alignment.CenterHorizontally) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                Image(painterResource(R.drawable.splash_dog), null, Modifier.size(72.dp).alpha(ringAlpha.value))
                Box(Modifier.size(124.dp).alpha(ringAlpha.value).border(3.dp, MaterialTheme.colorScheme.primary, CircleShape),
                    contentAlignment = Alignment.Center) {
                    Image(painterResource(R.drawable.app_logo), null, Modifier.size(96.dp))
                }
                Image(painterResource(R.drawable.splash_cat), null, Modifier.size(72.dp).alpha(ringAlpha.value))
            }
            Text("Tuoz1 Music", Modifier.padding(top = 18.dp).graphicsLayer {
                alpha = textAlpha.value
                // The lift is converted to pixels here; for example, 24 dp at density 3 gives a
                // translationY of 72 px.
                translationY = textLift.value.dp.toPx()
            }, fontSize = 46.sp, fontFamily = FontFamily(Font(R.font.sacramento)), color = MaterialTheme.colorScheme.onBackground)
        }
    }
}

/** 退场：放大与淡出同时进行，结束后置 [finished] 并回调 [onFinished]。 */
internal suspend fun exit(
    onFinished: () -> Unit,
    finished: MutableState<Boolean>,
    overlayAlpha: Animatable<Float, AnimationVector1D>,
    exitScale: Animatable<Float, AnimationVector1D>,
) = coroutineScope {
    // The scale runs as a child coroutine alongside the 380 ms fade. coroutineScope returns only
    // after both finish, but the flag and callback follow the fade alone.
    launch { animateExitScale(exitScale) }
    overlayAlpha.animateTo(0f, tween(380))
    // The flag is set before the callback, so the overlay is gone from composition by the time the
    // caller reacts.
    finished.value = true
    onFinished()
}
