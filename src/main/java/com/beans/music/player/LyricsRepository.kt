package com.beans.music.player

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState

import com.beans.music.core.NetworkMonitor

/** Re-key lyric retries when connectivity comes back. */
@Composable
fun lyricsRetryKey(): Int =
    NetworkMonitor.onlineEpoch.collectAsState().value.toInt()
