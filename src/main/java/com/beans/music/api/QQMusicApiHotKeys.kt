/*
 * Fetches the hot search keywords by reading the "k" field of each entry under data.hotkey.
 */
package com.beans.music.api

import org.json.JSONObject

internal suspend fun fetchHotKeys(limit: Int): List<String> {
    val r = QQMusicApi.get("https://c.y.qq.com/splcloud/fcgi-bin/gethotkey.fcg?format=json&inCharset=utf8&outCharset=utf-8")
    val hot: List<JSONObject> = r.optJSONObject("data")?.let { QQMusicApi.list(it, "hotkey") } ?: emptyList()
    // A negative limit clamps to 0, which yields an empty list.
    return hot.mapNotNull { QQMusicApi.s(it, "k") }.take(maxOf(limit, 0))
}
