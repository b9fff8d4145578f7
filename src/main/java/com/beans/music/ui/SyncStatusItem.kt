/*
 * Turns the sync client's enabled flag and current status into one label and color, then shows
 * them in a sync card followed by the sync actions. The order of the when branches decides which
 * state wins when several conditions hold at once.
 */
package com.beans.music.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.navigation.NavHostController
import com.beans.music.sync.LxSyncClient

class SyncStatusItem(
    private val syncStatus: State<LxSyncClient.SyncStatus>,
    private val nav: NavHostController,
) {
    @Composable
operator    fun invoke(item: LazyItemScope) {
		// Each when branch assigns both vals exactly once, and the else branch makes the when
		// exhaustive, so both are always set before use.
		val syncText: String
		val syncColor: Color
		// A message mentioning "连接" without "失败" means a connection attempt is still running
		when {
			// Disabled is checked first, so a leftover connected status still shows "未启用".
			!LxSyncClient.enabled -> { syncText = "未启用"; syncColor = MaterialTheme.colorScheme.onSurfaceVariant }
			// A connected status wins over whatever the message says.
			syncStatus.value.connected -> { syncText = "已连接"; syncColor = Color(0xFF2EB872) }
			syncStatus.value.message.contains("连接") && !syncStatus.value.message.contains("失败") -> { syncText = "连接中"; syncColor = Color(0xFFF0A020) }
			else -> { syncText = "未连接"; syncColor = MaterialTheme.colorScheme.error }
		}
		GroupCard {
            CardRow("歌单同步", Icons.Default.Sync, syncColor, trailing = { Text(syncText, color = syncColor) })
            // The navigation controller is passed on to the action row.
            SyncStatusActions(nav)
		}
	}
}
