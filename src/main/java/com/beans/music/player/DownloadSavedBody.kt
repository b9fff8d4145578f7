package com.beans.music.player

import okhttp3.ResponseBody

/**
 * 流式写入：把 [body] 的字节流直接写到 Music/，不把整首音频加载进内存。
 */
internal suspend fun downloadSavedBody(
    safeName: String,
    ext: String,
    body: ResponseBody,
): String = DownloadManager.writeToMusic(safeName, DownloadManager.mimeFor(ext)) { out ->
    body.byteStream().use { it.copyTo(out) }
}
