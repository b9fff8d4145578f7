/*
 * Routes back presses to a desktop back registry, registering one handler while the composable is
 * in composition and removing it on disposal.
 */
package androidx.activity.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState

import com.beans.music.desktop.DesktopBack

@Composable
fun BackHandler(
    enabled: Boolean = true,
    onBack: () -> Unit,
) {
    val currentOnBack by rememberUpdatedState(onBack)
    val isEnabled by rememberUpdatedState(enabled)
    // Keyed on Unit so registration happens once; the lambdas read updated state, so they see the
    // newest flag and callback.
    DisposableEffect(Unit) {
        val handler = DesktopBack.Handler(
            enabled = { isEnabled },
            onBack = { currentOnBack() },
        )
        DesktopBack.register(handler)
        onDispose {
            DesktopBack.unregister(handler)
        }
    }
}
