/*
 * Shows the playback-quality, download-quality, auto-cache and clear-downloads rows of a settings
 * card, separated by dividers. The three quality rows only write a key ("official", "third" or
 * "download") into the shared picker state, so the caller decides which picker to open. The clear
 * row writes the current download count into confirmClear instead of deleting anything, so any
 * confirmation step is left to the caller. Only the auto-cache switch changes a setting directly.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.beans.music.core.ToastCenter
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.player.DownloadManager

/**
 * Both states are created by the caller and only written here, never read.
 */
class CacheSettingsRows(
    private val picker: MutableState<String>,
    private val confirmClear: MutableState<Int>,
) {
    @Composable
operator    fun invoke(groupCard: ColumnScope) {
		CardRow("官方播放音质", Icons.Default.GraphicEq, MaterialTheme.colorScheme.primary,
			value = BeansAudioQuality.current.displayName,
			onClick = { picker.value = "official" })
		GroupDivider()
		CardRow("会员歌曲音质", Icons.Default.Tune, Color(0xFFFF8A5B),
			value = ThirdPartyAudioQuality.current.displayName,
			onClick = { picker.value = "third" })
		GroupDivider()
		CardRow("下载音质", Icons.Default.Download, Color(0xFF2EB872),
			value = ThirdPartyAudioQuality.downloadCurrent.displayName,
			onClick = { picker.value = "download" })
		GroupDivider()
		// remember reads DownloadManager.autoCache only when this row first enters composition.
		// Both the switch and the row click therefore write the local state and the manager flag
		// together, keeping what is shown and what is stored in step.
		var autoCache by remember { mutableStateOf(DownloadManager.autoCache) }
		CardRow("听歌时自动缓存", Icons.Default.Download, Color(0xFF3FA9F5),
			subtitle = "只缓存「我的收藏」和自己歌单里的歌，存到「已下载」，下次不用再加载",
			trailing = {
				Switch(checked = autoCache, onCheckedChange = { autoCache = it; DownloadManager.autoCache = it })
			},
			onClick = { autoCache = !autoCache; DownloadManager.autoCache = autoCache })
		GroupDivider()
		// collectAsState recomposes this row whenever the downloads list changes, so the label and
		// the click check both use the current list. For example, 12 entries show "12 首" and an
		// empty list shows "无".
		val downloads by DownloadManager.downloads.collectAsState()
		CardRow("清空已下载", Icons.Default.DeleteSweep, Color(0xFFE5484D),
			subtitle = "删掉手动下载和自动缓存的歌，之后播放会重新加载",
			value = if (downloads.isEmpty()) "无" else "${downloads.size} 首",
			onClick = {
				if (downloads.isEmpty()) ToastCenter.show("没有已下载的歌")
				else confirmClear.value = downloads.size
			})
	}
}
