/*
 * Boots the desktop app. main keeps to a single instance unless the screenshot variable is set,
 * picks a render API, starts media keys and opens the Compose application. startServices runs
 * once, on first composition. It hooks network recovery, QQ login changes and account changes onto
 * one shared scope, starts caching, preloading and sync, restores playback, and launches startup
 * refreshes.
 */
package com.beans.music.desktop

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.window.application

import com.beans.music.account.AccountManager
import com.beans.music.api.QQMusicApi
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.boot.BootReceiver
import com.beans.music.core.NetworkMonitor
import com.beans.music.core.Prefs
import com.beans.music.player.AutoCache
import com.beans.music.player.PlayerController
import com.beans.music.player.Preloader
import com.beans.music.source.BuiltinSource
import com.beans.music.sync.LxSyncClient
import com.beans.music.ui.BrandSettings
import com.beans.music.ui.PlayerOverlay
import com.beans.music.update.AppUpdater

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.map

/**
 * SupervisorJob stops one failing launch from cancelling the other collectors; the scope is never
 * cancelled, so collectors live as long as the process.
 */
private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

/** 启动各项服务：引导 → 网络监听 → 账号/QQ 登录态相关的后台任务。 */
internal fun startServices() {
    BrandSettings.applyDefaultIfNeeded()
    NetworkMonitor.start()
    // 网络恢复 → 重连同步 + 刷新自动登录
    NetworkMonitor.onOnline {
        LxSyncClient.onNetworkAvailable()
        appScope.launch {
            AccountManager.refreshVip()
            QQMusicAuth.keepAlive()
            NetEaseAuth.refreshAccount()
            BuiltinSource.refreshIfNeeded()
            AppUpdater.autoCheck()
        }
    }

    // QQ 登录态更新 → 清地区拦截标记
    appScope.launch { QQMusicAuth.loginDidUpdate.collect { QQMusicApi.resetRegionBlock() } }

    // 账号(用户名/vip)变化 → vip 则强制重载内置源,否则清空
    appScope.launch {
        // Pairing username with VIP makes a change in either re-trigger. drop(1) skips the current
        // value, because the startup block below already refreshes. Example: (a,false)→(a,true)
        // forces a reload; (a,true)→(null,false) clears.
        AccountManager.account
            .map { it?.username to AccountManager.isVip() }
            .distinctUntilChanged()
            .drop(1) // 跳过首发
            .collect { (_, vip) -> if (vip) BuiltinSource.refreshIfNeeded(force = true) else BuiltinSource.clear() }
    }

    AutoCache.start()
    Preloader.start()
    // Playback must be restored before the overlay check, which reads currentSong.
    PlayerController.resumePersistedPlaybackIfEnabled()
    // 启动时恢复了歌曲且开了「启动时打开播放页」→ 打开播放页
    if (Prefs.bool(PlayerOverlay.OPEN_ON_LAUNCH_KEY, false) && PlayerController.currentSong != null) PlayerOverlay.open.value = true
    LxSyncClient.start()
    appScope.launch { AppUpdater.autoCheck() }
    // 启动时拉一次 VIP,预载内置源并保活 QQ 登录态
    appScope.launch { AccountManager.refreshVip(); BuiltinSource.refreshIfNeeded(); QQMusicAuth.keepAlive(); NetEaseAuth.refreshAccount() }
}

/** 开机自启（带 [BootReceiver.EXTRA_FROM_BOOT] 参数）且开了「开机后在后台启动」时窗口先隐藏，再次启动时才显示。 */
internal fun startsHidden(args: Array<String>): Boolean =
    BootReceiver.EXTRA_FROM_BOOT in args && BootReceiver.canStartFromBackground(null) && Prefs.bool(BootReceiver.BACKGROUND_KEY, false)

fun main(args: Array<String>) {
    // 截图模式下不做单实例限制
    if (System.getenv("TUOZ1_SHOT") == null && !DesktopSystem.claimSingleInstance()) {
        return
    }
    // DIRECT3D is used only when no renderApi was passed in; it must be set before application{}
    // creates the window.
    System.setProperty("skiko.renderApi", System.getProperty("skiko.renderApi") ?: "DIRECT3D")
    DesktopSystem.startMediaKeys()
    application {
        // Unit key runs startServices once for the composition's lifetime.
        LaunchedEffect(Unit) { startServices() }
        MainWindow(onCloseRequest = ::exitApplication, visible = !startsHidden(args))
    }
}
