/*
 * Resolves per-user data, cache and music directories lazily and creates each on first access;
 * data and cache use APPDATA and LOCALAPPDATA when set, otherwise .config and .cache under
 * user.home.
 */
package com.beans.music.core

import java.io.File

/**
 * 桌面平台目录
 */
object DesktopPaths {
    val dataDir: File by lazy {
        val appData = System.getenv("APPDATA") ?: System.getProperty("user.home") + "/.config"
        File(appData, "tuoz1Music").apply { mkdirs() }
    }
    val cacheDir: File by lazy {
        val localAppData = System.getenv("LOCALAPPDATA") ?: System.getProperty("user.home") + "/.cache"
        File(localAppData, "tuoz1Music/cache").apply { mkdirs() }
    }
    val musicDir: File by lazy {
        File(System.getProperty("user.home"), "Music/tuoz1Music").apply { mkdirs() }
    }
}
