/*
 * Provides desktop system hooks through independent calls. A loopback socket both claims the
 * single instance and receives a "show" line from later launches. A daemon thread registers
 * Windows media hotkeys and runs its own message loop. reg.exe commands add or remove the HKCU Run
 * entry. Callbacks into the UI or player are posted to the Swing event thread.
 */
package com.beans.music.desktop

import com.sun.jna.platform.win32.Win32VK
import com.sun.jna.platform.win32.WinUser
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket

/** 桌面端的系统集成：单实例检测、Windows 媒体键与开机自启。 */
object DesktopSystem {

    /** 单实例检测用的本机回环端口。 */
    private const val PORT = 47831
    /**
     * Keeps a reference to the listening socket. The accept loop runs until this socket is closed.
     */
    private var server: ServerSocket? = null

    /** 另一个实例请求显示窗口时调用。 */
    @Volatile var onShowRequest: (() -> Unit)? = null

    /**
     * 尝试在回环端口上监听以占住单实例；成功则后台等待其他实例发来的 `show`。
     * 端口已被占用时，向已有实例发送 `show` 后返回 false。
     * @return true = 本进程是唯一实例。
     */
    fun claimSingleInstance(): Boolean {
        return try {
            // Backlog 4, bound to loopback only. Any exception here, such as the port already
            // being bound, sends control to the catch branch, which treats another process as the
            // owner.
            val s = ServerSocket(PORT, 4, InetAddress.getLoopbackAddress())
            server = s
            Thread({
                while (!s.isClosed) {
                    // runCatching stops one failed connection from ending the loop. Anything other
                    // than exactly "show" on the first line is ignored.
                    runCatching {
                        s.accept().use { c ->
                            val line = c.getInputStream().bufferedReader().readLine()
                            if (line == "show") javax.swing.SwingUtilities.invokeLater { onShowRequest?.invoke() }
                        }
                    }
                }
            }, "single-instance").apply { isDaemon = true }.start()
            true
        } catch (e: Exception) {
            runCatching {
                // Failure to reach the other instance is swallowed, and the method still returns
                // false.
                Socket(InetAddress.getLoopbackAddress(), PORT).use { it.getOutputStream().write("show\n".toByteArray()) }
            }
            false
        }
    }

    /**
     * 在后台线程注册 Windows 全局热键（媒体键），并在该线程的消息循环里
     * 把按键转到 Swing 线程调用 [com.beans.music.player.PlayerController]。
     */
    fun startMediaKeys() {
        Thread({
          try {
            // 热键 id 到虚拟键码：播放/暂停、下一首、上一首、停止
            val keys = mapOf(
                1 to Win32VK.VK_MEDIA_PLAY_PAUSE.code, 2 to Win32VK.VK_MEDIA_NEXT_TRACK.code,
                3 to Win32VK.VK_MEDIA_PREV_TRACK.code, 4 to Win32VK.VK_MEDIA_STOP.code,
            )
            // Keys are registered one at a time, and ids whose RegisterHotKey returns false are
            // dropped. If only play/pause is free, the loop still runs with that single key.
            // MOD_NOREPEAT suppresses repeats while a key is held.
            val ok = keys.filter { (id, vk) ->
                com.sun.jna.platform.win32.User32.INSTANCE
                    .RegisterHotKey(null, id, WinUser.MOD_NOREPEAT, vk)
            }
            if (ok.isEmpty()) {
                com.beans.music.core.BeansLogger.log("媒体键被别的程序占用了，托子音乐用不了键盘媒体键", com.beans.music.core.LogLevel.WARN)
                return@Thread
            }
            val msg = com.sun.jna.platform.win32.WinUser.MSG()
            // With a null window, hotkeys are posted to the registering thread's queue, so
            // registration and this loop must share one thread. GetMessage returns 0 on WM_QUIT
            // and -1 on error, and both end the loop.
            while (com.sun.jna.platform.win32.User32.INSTANCE.GetMessage(msg, null, 0, 0) > 0) {
                if (msg.message == WinUser.WM_HOTKEY) {
                    // wParam carries the hotkey id from the keys map. The stop key (4) is handled
                    // as pause.
                    when (msg.wParam.toInt()) {
                        1 -> javax.swing.SwingUtilities.invokeLater { com.beans.music.player.PlayerController.togglePlayPause() }
                        2 -> javax.swing.SwingUtilities.invokeLater { com.beans.music.player.PlayerController.next() }
                        3 -> javax.swing.SwingUtilities.invokeLater { com.beans.music.player.PlayerController.previous() }
                        4 -> javax.swing.SwingUtilities.invokeLater { com.beans.music.player.PlayerController.pause() }
                    }
                }
            }
          } catch (_: Throwable) {
            // 非 Windows（没有 user32）时静默结束
          }
        }, "media-keys").apply { isDaemon = true }.start()
    }

    /**
     * 开机自启：在当前用户的登录启动项（HKCU Run）里登记或删掉本程序，登记的命令带
     * [com.beans.music.boot.BootReceiver.EXTRA_FROM_BOOT] 参数。非 Windows 时静默结束。
     */
    fun setAutostart(on: Boolean) {
        // reg.exe and the Run key exist only on Windows.
        if (!System.getProperty("os.name").startsWith("Windows")) return
        val run = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Run"
        runCatching {
            val cmd = if (on) {
                // get() throws when the executable path is unavailable. runCatching absorbs that,
                // leaving the registry untouched.
                val exe = ProcessHandle.current().info().command().get()
                // 整个值会被 Java 加上外层引号，内层引号用 \" 转义
                listOf("reg.exe", "add", run, "/v", "托子音乐", "/d", "\\\"$exe\\\" ${com.beans.music.boot.BootReceiver.EXTRA_FROM_BOOT}", "/f")
            } else listOf("reg.exe", "delete", run, "/v", "托子音乐", "/f")
            // The process is started and not awaited, and its exit code is never checked, so a
            // failed reg.exe goes unnoticed.
            ProcessBuilder(cmd).start()
        }
    }
}
