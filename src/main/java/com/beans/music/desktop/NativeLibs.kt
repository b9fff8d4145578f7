/*
 * Builds absolute paths to the bundled mpv and QuickJS wrapper DLLs from one directory, which is
 * resolved lazily on first use and shared by both.
 */
package com.beans.music.desktop

import java.io.File

/**
 * 原生库所在目录:优先使用 `compose.application.resources.dir`(须为目录),
 * 否则回落到 `appResources/windows`。返回的路径一律为绝对路径。
 */
object NativeLibs {
    private val dir: File by lazy {
        System.getProperty("compose.application.resources.dir")
            ?.let(::File)
            ?.takeIf { it.isDirectory }
            ?: File("appResources/windows").absoluteFile
    }

    fun mpvPath(): String = File(dir, "libmpv-2.dll").absolutePath

    fun quickJsPath(): String = File(dir, "quickjs-java-wrapper.dll").absolutePath
}
