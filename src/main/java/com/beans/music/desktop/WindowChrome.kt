/*
 * Asks the Windows DWM library, loaded once through JNA, to switch a Java AWT window's native
 * title bar between dark and light.
 */
package com.beans.music.desktop

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary

import java.awt.Window

/**
 * Windows 原生窗口外观:通过 DWM 设置**沉浸式暗色标题栏**。
 * 先设置属性 20,返回非 0 时回退到属性 19。
 * dwmapi 无法加载(如非 Windows)或调用出错时不做任何事。
 */
object WindowChrome {

    private interface DwmApi : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attr: Int, value: IntByReference, size: Int): Int
    }

    /**
     * Resolved on first use and kept for the process; null makes every later apply return early
     * without native calls.
     */
    private val dwm: DwmApi? by lazy {
        try { Native.load("dwmapi", DwmApi::class.java) } catch (_: Throwable) { null }
    }

    /**
     * @param window 目标窗口(ComposeWindow 是 java.awt.Window)
     * @param dark 是否暗色标题栏(true=跟随暗色主题)
     */
    fun apply(window: Window, dark: Boolean = true) {
        try {
            val hwnd = WinDef.HWND(Pointer(Native.getComponentID(window)))
            val v = IntByReference(if (dark) 1 else 0)
            val d = dwm ?: return
            // 4 is the byte size of the single Int held in v, which both calls reuse.
            if (d.DwmSetWindowAttribute(hwnd, 20, v, 4) != 0) {
                d.DwmSetWindowAttribute(hwnd, 19, v, 4)
            }
        } catch (_: Throwable) {
            // 忽略失败,不影响窗口
        }
    }
}
