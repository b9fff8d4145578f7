package com.beans.music.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/** Global open/closed state for the full-screen player overlay. */
object PlayerOverlay {
    const val OPEN_ON_LAUNCH_KEY = "beans.car.openPlayerOnLaunch"
    /**
     * Starts closed. Because this is Compose state, every write recomposes its readers.
     */
    val open: MutableState<Boolean> = mutableStateOf(false)
}
