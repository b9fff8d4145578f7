/*
 * Runs development self-checks that are switched on by environment variables. Driver stores the
 * navigation controller, and when TUOZ1_SHOT is set it starts a single coroutine. After a fixed
 * wait, that coroutine performs optional route, playlist, login, playback, QuickJS and
 * player-overlay actions in a fixed order. capture and tour bring the window to the front after
 * their own waits and save java.awt.Robot screenshots of its bounds as PNG files. tour always
 * flushes Prefs and exits the process, while capture does so only when TUOZ1_SHOT_EXIT is "1".
 */
package com.beans.music.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import kotlinx.coroutines.delay

/**
 * 开发自检（仅 TUOZ1_SHOT 环境变量下生效）：等待首屏数据与图片加载后，截取
 * 当前主屏图写入该路径，然后（可选）退出。用法：
 *   TUOZ1_SHOT=C:/.../home.png TUOZ1_SHOT_EXIT=1
 *   （可下：TUOZ1_ROUTE=songs/hot... 进入某榜单后再截；TUOZ1_SHOT_DELAY=9000）
 */
object DebugShot {
    /**
     * Read once when the object is initialised; null disables both Driver's effect and capture.
     */
    val path: String? = System.getenv("TUOZ1_SHOT")

    /** 当前导航器，由 [Driver] 写入。 */
    @Volatile
    var navRef: androidx.navigation.NavHostController? = null

    @Composable
    fun Driver(nav: androidx.navigation.NavHostController) {
        // Assigned on every recomposition and before the path check, so navRef is set even when
        // screenshots are off; @Volatile makes the write visible to other threads.
        navRef = nav
        if (path == null) return
        // The Unit key means the block starts once when Driver enters composition and is not
        // restarted by recomposition.
        LaunchedEffect(Unit) {
            delay(5000) // 等首屏 API 数据 + 图片加载
            // The route is applied first, so every later action starts from that screen.
            System.getenv("TUOZ1_ROUTE")?.let { nav.navigate(it) }
            // TUOZ1_OPENLIST=<本地歌单 id>：打开该本地歌单的歌曲列表页
            System.getenv("TUOZ1_OPENLIST")?.let { id ->
                val name = com.beans.music.store.LocalLibraryStore.playlists.value
                    .firstOrNull { it.id == id }?.name ?: id
                // If no local playlist has this id, the id itself is used as the list title.
                com.beans.music.ui.openSongs(nav, com.beans.music.ui.SongListRequest.Local(id, name))
            }
            // TUOZ1_LOGIN=账号:密码：自动登录
            System.getenv("TUOZ1_LOGIN")?.let { s ->
                val parts = s.split(":", limit = 2)
                // With limit 2 only the first colon splits, so "user:pa:ss" gives "user" and
                // "pa:ss"; input with no colon skips login.
                if (parts.size == 2) {
                    // A failed login is only logged, and the 6000 ms wait still follows.
                    runCatching { com.beans.music.account.AccountManager.login(parts[0], parts[1]) }
                        .onFailure { com.beans.music.core.BeansLogger.log("测试登录失败：${it.message}", com.beans.music.core.LogLevel.WARN) }
                    delay(6000) // 登录后再等一会
                }
            }
            // TUOZ1_QQTEST=关键词：搜 QQ 并从搜索结果起播
            System.getenv("TUOZ1_QQTEST")?.let { kw ->
                val found = runCatching { com.beans.music.api.QQMusicApi.searchSongs(kw, 5) }.getOrDefault(emptyList())
                // Search errors collapse to an empty list, which logs 0 and skips playback.
                com.beans.music.core.BeansLogger.log("QQ 播放测试：搜到 ${found.size} 首", com.beans.music.core.LogLevel.INFO)
                if (found.isNotEmpty()) com.beans.music.player.PlayerController.play(found, 0)
            }
            // TUOZ1_JSTEST=1：验证 QuickJS（加载本地 so + 建实例 + 求值 + 默认编码往返）
            if (System.getenv("TUOZ1_JSTEST") == "1") {
                // r holds either the evaluated value or the thrown exception, and the log line
                // prints whichever is present.
                val r = runCatching {
                    com.whl.quickjs.android.QuickJSLoader.init()
                    val ctx = com.whl.quickjs.wrapper.QuickJSContext.create()
                    val v = ctx.evaluate("[1,2,3].map(x => x * 2).join('-') + ' ' + '中文' + ' ' + JSON.stringify({a: 1})")
                    ctx.destroy()
                    v
                }
                com.beans.music.core.BeansLogger.log("QuickJS 测试：${r.getOrNull() ?: r.exceptionOrNull()}", com.beans.music.core.LogLevel.INFO)
            }
            // TUOZ1_PLAYFILE=绝对路径：起播单个本地音频文件
            System.getenv("TUOZ1_PLAYFILE")?.let { file ->
                val s = com.beans.music.model.Song(
                    1L, "测试音频", "托子音乐", "测试",
                    duration = 40.0,
                    source = com.beans.music.model.SongSource.LOCAL,
                    localPath = file,
                )
                // Builds a one-song queue with a fixed id of 1 and LOCAL source, so playback reads
                // localPath.
                com.beans.music.player.PlayerController.play(listOf(s), 0)
            }
            // TUOZ1_PLAYTEST=关键词：搜索并从搜索结果起播
            System.getenv("TUOZ1_PLAYTEST")?.let { kw ->
                val found = runCatching { com.beans.music.api.NetEaseApi.search(kw, 5) }.getOrDefault(emptyList())
                com.beans.music.core.BeansLogger.log("播放测试：搜到 ${found.size} 首", com.beans.music.core.LogLevel.INFO)
                if (found.isNotEmpty()) com.beans.music.player.PlayerController.play(found, 0)
            }
            // TUOZ1_PLAYER=1：打开播放器全屏覆盖层
            if (System.getenv("TUOZ1_PLAYER") == "1") {
                // Opened last, so the overlay covers whatever screen the earlier steps reached.
                com.beans.music.ui.PlayerOverlay.open.value = true
            }
        }
    }

    /**
     * TUOZ1_TOUR=<输出目录>：一次性把所有主界面各截一张（发现/搜索/我的/个人主页/歌曲列表/播放器）。
     * 全部截完自动退出。可选 TUOZ1_TOUR_WAIT=ms（默认 12000）。
     */
    suspend fun tour(window: java.awt.Window, nav: () -> androidx.navigation.NavHostController?) {
        val dir = System.getenv("TUOZ1_TOUR") ?: return
        // A missing or non-numeric value falls back to 12000 ms.
        val wait = System.getenv("TUOZ1_TOUR_WAIT")?.toLongOrNull() ?: 12_000L
        delay(wait)
        val order = listOf("discover", "search", "library", "profile", "player", "songs")
        for (tab in order) {
            // If no controller is available yet, that tab is skipped with no screenshot.
            val n = nav() ?: continue
            when (tab) {
                "player" -> com.beans.music.ui.PlayerOverlay.open.value = true
                "songs" -> {
                    // 歌曲列表：先到 library，再打开收藏列表
                    com.beans.music.ui.PlayerOverlay.open.value = false
                    // The library screen is opened first, and after a 500 ms pause the favourites
                    // list is registered and its route is built from register's result.
                    n.navigate("library")
                    delay(500)
                    n.navigate("songs/" + com.beans.music.ui.SongListRequest.register(
                        com.beans.music.ui.SongListRequest.Local("love", "我的收藏")))
                }
                else -> {
                    com.beans.music.ui.PlayerOverlay.open.value = false
                    // launchSingleTop stops a repeated tab from stacking a second copy of the
                    // destination.
                    n.navigate(tab) { launchSingleTop = true }
                }
            }
            // Waits for the screen to render, raises the window, then pauses again so the capture
            // shows it on top.
            delay(3_500)
            window.toFront()
            delay(400)
            val img = java.awt.Robot().createScreenCapture(window.bounds)
            // Writes one file per tab, for example tour_player.png, into the given directory.
            javax.imageio.ImageIO.write(img, "png", java.io.File(dir, "tour_$tab.png"))
        }
        // Prefs are flushed before exitProcess ends the JVM.
        com.beans.music.core.Prefs.flush()
        kotlin.system.exitProcess(0)
    }

    suspend fun capture(window: java.awt.Window) {
        val out = path ?: return
        // Defaults to 9000 ms when the variable is missing or not a number.
        val delayMs = System.getenv("TUOZ1_SHOT_DELAY")?.toLongOrNull() ?: 9_000L
        delay(delayMs)
        window.toFront()
        window.requestFocus()
        delay(600)
        val img = java.awt.Robot().createScreenCapture(window.bounds)
        javax.imageio.ImageIO.write(img, "png", java.io.File(out))
        if (System.getenv("TUOZ1_SHOT_EXIT") == "1") {
            com.beans.music.core.Prefs.flush()
            kotlin.system.exitProcess(0)
        }
    }
}
