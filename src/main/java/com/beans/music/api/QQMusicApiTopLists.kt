/*
 * Fetches the chart index and maps each raw entry to a QQTopInfo, dropping entries that have no
 * numeric id or that isNonSongTopList rejects.
 */
package com.beans.music.api

import com.beans.music.model.QQTopInfo

internal suspend fun fetchTopLists(): ArrayList<QQTopInfo> {
    with(QQMusicApi) {
        val json = get("https://c.y.qq.com/v8/fcg-bin/fcg_myqq_toplist.fcg?format=json")
        // The topList array is read from "data" when present, otherwise from the top level.
        val payload = json.optJSONObject("data") ?: json
        val raws = payload.list("topList") ?: emptyList()
        return raws.mapNotNullTo(ArrayList<QQTopInfo>()) { raw ->
            val id = raw.n("id") ?: return@mapNotNullTo null
            // The title falls back from topTitle to title to an empty string, and the filter sees
            // this same value.
            val title = raw.s("topTitle") ?: raw.s("title") ?: ""
            if (isNonSongTopList(id, title)) return@mapNotNullTo null
            QQTopInfo(
                id = id,
                name = title,
                subTitle = raw.s("subTitle") ?: "",
                topSongNames = (raw.list("songList") ?: emptyList()).mapNotNull { it.s("songname") }.take(3),
                coverURL = normalizedQQImageURL(raw.opt("picUrl")),
            )
        }
    }
}
