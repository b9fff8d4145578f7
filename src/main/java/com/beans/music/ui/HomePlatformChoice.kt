/*
 * Chooses the home page's recommendation platform: any value already in chosen wins; otherwise
 * initial combines login flags with the saved preference.
 */
package com.beans.music.ui

import com.beans.music.core.Prefs
import com.beans.music.model.SongSource

/**
 * 首页显示哪个平台推荐——一个简单的进程级选择。
 * 默认：优先用上次保存的平台（需已登录）；否则单平台登录就用它、两边都登录或都没登录用 QQ。
 */
object HomePlatformChoice {
    var chosen: String? = null

    fun initial(qqLogged: Boolean, neLogged: Boolean): String {
        chosen?.let { return it }
        val logged = listOfNotNull(
            SongSource.QQ.raw.takeIf { qqLogged },
            SongSource.NETEASE.raw.takeIf { neLogged },
        )
        val saved = Prefs.string("beans.discover.platform")
        return when {
            logged.isEmpty() -> SongSource.QQ.raw
            // The saved platform counts only while logged in; with only NetEase logged in and QQ
            // saved, the result is NetEase.
            logged.contains(saved) -> saved!!
            else -> logged.first()
        }
    }
}
