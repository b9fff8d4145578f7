/*
 * Loads the QuickJS native library into the process at most once per successful load, using
 * double-checked locking on a volatile flag.
 */
package com.whl.quickjs.android

import com.beans.music.desktop.NativeLibs

/**
 * 桌面版 QuickJSLoader：只把 NativeLibs 提供的 QuickJS 本地库加载进进程一次。
 */
object QuickJSLoader {
    @Volatile private var loaded = false

    @JvmStatic
    fun init() {
        if (loaded) return
        synchronized(this) {
            if (!loaded) {
                System.load(NativeLibs.quickJsPath())
                // Set only after System.load returns, so a failed load throws, leaves the flag
                // false and lets a later call retry.
                loaded = true
            }
        }
    }
}
