package com.beans.music.player

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.model.Song
import java.io.File

/**
 * 直接采用现成的本地文件 [file]，写入 Music/ 并记为已下载。
 *
 * 无论成功与否，本函数都在 finally 中释放该歌曲的活动标记。
 */
internal suspend fun adoptCachedFile(song: Song, ext: String, file: File) {
    try {
        // Each of / : * ? " < > | in the name becomes "-".
        val safeName = "${song.name} - ${song.artists}".replace(Regex("[\\/:*?\"<>|]"), "-") + ".$ext"
        val savedUri = DownloadManager.writeToMusic(safeName, DownloadManager.mimeFor(ext)) { out ->
            file.inputStream().use { it.copyTo(out) }
        }
        // Puts the song at the front and drops any older entry with the same identityKey, so it is
        // listed once.
        DownloadManager.mutateDownloads { list ->
            listOf(song.copy(localPath = savedUri)) +
                list.filterNot { it.identityKey == song.identityKey }
        }
        LyricsRepository.save(song)
        BeansLogger.log("自动缓存完成（用预加载好的文件）：${song.name}")
    } catch (e: Exception) {
        BeansLogger.log("自动缓存失败：${song.name}｜${e.message}", LogLevel.WARN)
    } finally {
        DownloadManager.unmarkActive(song.identityKey)
    }
}
