/*
 * Supplies the app-wide context as the default Context for composables reading this local.
 */
package androidx.compose.ui.platform

import android.content.Context

import androidx.compose.runtime.staticCompositionLocalOf

import com.beans.music.BeansApp

val LocalContext = staticCompositionLocalOf<Context> {
    BeansApp.context
}
