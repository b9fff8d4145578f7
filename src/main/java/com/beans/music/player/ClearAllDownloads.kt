package com.beans.music.player

import com.beans.music.core.BeansLogger

/**
 * 清空所有已下载音频：删除 Music/ 文件 + 从已下载列表移除。保留歌词缓存。
 * @return 删除的歌曲数量。
 */
internal suspend fun clearAllDownloads(): Int {
    val victims = synchronized(DownloadManager.persistLock) { DownloadManager._downloads.value }
    for (s in victims) {
        val uri = s.localPath ?: continue
        // 单个文件删除失败不影响其余条目
        runCatching { MusicFiles.delete(uri) }
    }
    val victimKeys = victims.map { it.identityKey }.toSet()
    // Removes only the keys in the earlier snapshot, so entries added while files were being
    // deleted are kept.
    DownloadManager.mutateDownloads { list -> list.filterNot { it.identityKey in victimKeys } }
    BeansLogger.log("清空已下载：删除 ${victims.size} 首")
    return victims.size
}
