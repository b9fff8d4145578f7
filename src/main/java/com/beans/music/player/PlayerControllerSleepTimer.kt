/*
 * Ticks a sleep timer each second, publishing the remaining seconds and pausing playback once the
 * deadline passes.
 */
package com.beans.music.player

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

internal suspend fun PlayerController.sleepTimer(endAt: Long) {
    while (true) {
        // Division truncates toward zero, so 1500 ms left gives 1.
        val remain = ((endAt - System.currentTimeMillis()) / 1000).toInt()
        _state.update { it.copy(sleepTimerRemaining = maxOf(0, remain)) }
        if (remain <= 0) {
            engine.pause()
            stopSleepTimer()
            return
        }
        delay(1000)
    }
}
