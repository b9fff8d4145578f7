/*
 * Fetches the y.qq.com home page and builds hot playlists from it, trying three sources in order:
 * the hot-recommend array in the page's SSR initial data, then a regex over the raw HTML, then the
 * recommended-playlist fallback. Both HTML paths drop duplicate ids, stop at the cap and pass
 * their results through cover enrichment. Network failures and non-200 responses become an
 * ApiException before any parsing.
 */
package com.beans.music.api

import com.beans.music.core.ApiException
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import java.io.IOException
import java.util.concurrent.CancellationException

// 从官网（y.qq.com）的 SSR 数据提取热门歌单，失败时依次走正则与推荐接口兜底。
internal suspend fun hotPlaylists(limit: Int): List<Playlist> {
    val headers = mapOf(
        "User-Agent" to "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148 QQMusic/9.0.5",
        "Referer" to "https://y.qq.com/",
    )
    val resp = try {
        Http.get("https://y.qq.com/", headers)
    } catch (e: CancellationException) {
        throw e
    } catch (e: IOException) {
        throw ApiException("网络异常：${e.message ?: e.javaClass.simpleName}")
    } catch (e: IllegalArgumentException) {
        throw ApiException("请求地址无效")
    }
    if (resp.code != 200) {
        BeansLogger.log("QQ 官网热门歌单加载失败 status=${resp.code}", LogLevel.ERROR)
        throw ApiException("网络异常", resp.code)
    }
    val html = resp.text
    // A zero or negative limit still allows one playlist; for example, a limit of 0 gives a cap of
    // 1.
    val cap = maxOf(1, limit)

    // 首选路径：官网 SSR `INITIAL_DATA` 中的 hotRecommend。
    val initialData = QQMusicApi.initialData(html)
    if (initialData != null) {
        val fromSSR = QQMusicApi.hotRecommendArray(initialData)
            .mapNotNull(QQMusicApi::hotRecommendPlaylist)
            .distinctBy { it.id }
            .take(cap)
        if (fromSSR.isNotEmpty()) {
            return QQMusicApi.enrichHotPlaylistCovers(fromSSR)
        }
        BeansLogger.log("QQ 官网热门歌单 SSR 存在但 hotRecommend 为空，尝试正则兜底", LogLevel.WARN)
    } else {
        BeansLogger.log("QQ 官网热门歌单未找到 INITIAL_DATA，尝试正则兜底", LogLevel.WARN)
    }

    // 正则兜底：直接从页面 HTML 中匹配歌单字段。
    val regex = QQMusicApi.hotPlaylistRegex
    val matches = regex.findAll(html)

    val out = mutableListOf<Playlist>()
    val seen = mutableSetOf<Long>()
    for (m in matches) {
        val groups = m.groupValues
        // A usable match has exactly four groups: cover, name, play count and id.
        if (groups.size != 5) continue
        val id = groups[4].toLongOrNull() ?: continue
        if (seen.contains(id)) continue
        val cover = QQMusicApi.decodeJSONStringValue(groups[1])
        val name = QQMusicApi.decodeJSONStringValue(groups[2])
        // The play count is stored in trackCount, and a count that isn't an Int becomes 0.
        val playCount = groups[3].toIntOrNull() ?: 0
        if (name.isEmpty()) continue
        // The id is marked as seen only after the name check, so a later match with the same id
        // and a non-empty name can still be used.
        seen.add(id)
        out.add(
            Playlist(
                id = id,
                name = name,
                coverURL = QQMusicApi.normalizedQQImageURL(cover),
                trackCount = playCount,
                source = SongSource.QQ,
            )
        )
        if (out.size >= cap) break
    }
    if (out.isNotEmpty()) return QQMusicApi.enrichHotPlaylistCovers(out)

    // 最终后路：SSR 与正则均无结果时使用推荐歌单兜底。
    return QQMusicApi.recommendPlaylistsFallback()
}
