/*
 * Requests the recommended home feed and turns each shelf in data.v_shelf into a HomeShelf: a
 * display title, cards gathered from all its niches, and songs resolved when enough song cards
 * exist. Missing data yields an empty list, and shelves without cards are dropped.
 */
package com.beans.music.api

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.jsonOf

import java.util.concurrent.CancellationException

import org.json.JSONArray

internal suspend fun fetchHomeFeed(): List<QQMusicApi.HomeShelf> {
    val p = jsonOf(
        "comm" to QQMusicApi.homeComm(),
        "req_0" to mapOf(
            "module" to "music.recommend.RecommendFeed",
            "method" to "get_recommend_feed",
            "param" to mapOf("direction" to 0, "page" to 1, "s_num" to 0, "v_cache" to listOf<Any>()),
        ),
    )
    // Without a session the cookie argument is an empty string.
    val cookie = if (QQMusicApi.auth.loggedIn) QQMusicApi.auth.cookieHeader else ""
    val r = QQMusicApi.musicu(p, cookie, 10)
    val data = r.optJSONObject("req_0")?.optJSONObject("data") ?: return emptyList()
    val shelves = data.optJSONArray("v_shelf") ?: return emptyList()
    val out = ArrayList<QQMusicApi.HomeShelf>()
    for (i in 0 until shelves.length()) {
        val sh = shelves.optJSONObject(i) ?: continue
        val content = sh.optString("title_content").trim()
        val rawTitle = content.ifEmpty { sh.optString("title_template").trim() }
        // A title that still holds a placeholder brace, such as "Daily {name}", becomes empty, and
        // the log then shows "#id" instead.
        val title = if (rawTitle.contains("{")) "" else rawTitle
        val cards = ArrayList<QQMusicApi.HomeCard>()
        // A shelf with no v_niche array is treated as having no niches, so it ends with no cards
        // and is skipped below.
        val niches = sh.optJSONArray("v_niche") ?: JSONArray()
        for (n in 0 until niches.length()) {
            val cs = niches.optJSONObject(n)?.optJSONArray("v_card") ?: continue
            for (c in 0 until cs.length()) {
                val card = cs.optJSONObject(c) ?: continue
                // Only the first PlaylistExt entry supplies layerTitle; without one, layerTitle is
                // empty.
                val layer = card.optJSONObject("card_extra_info")
                    ?.optJSONArray("PlaylistExt")?.optJSONObject(0)
                cards += QQMusicApi.HomeCard(
                    type = card.optInt("type"),
                    id = card.optString("id"),
                    title = card.optString("title").trim(),
                    subtitle = card.optString("subtitle").trim(),
                    cover = card.optString("cover").takeIf { it.startsWith("http") }
                        ?.replace("http://", "https://"),
                    layerTitle = layer?.optString("LayerTitle").orEmpty().trim(),
                )
            }
        }
        if (cards.isEmpty()) continue
        // 逐首歌曲推荐（type 200，至少 3 首）：批量解析其曲目；取消照常抛出，其他失败视为无曲目。
        val songIds = cards.filter { it.type == 200 }.mapNotNull { it.id.toLongOrNull() }
        val songs = if (songIds.size >= 3) {
            try {
                QQMusicApi.songsByIds(songIds)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            } ?: emptyList()
        } else emptyList()
        out += QQMusicApi.HomeShelf(sh.optInt("id"), title, cards, songs)
    }
    BeansLogger.log("QQ 首页推荐：${out.size} 层（${out.joinToString("、") { it.title.ifEmpty { "#${it.id}" } }}）", LogLevel.INFO)
    return out
}
