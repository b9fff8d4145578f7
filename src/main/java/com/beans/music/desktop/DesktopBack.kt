package com.beans.music.desktop

/**
 * 桌面端处理 Esc「返回」的登记表：需要接管 Esc 的界面自己注册 / 注销 [Handler]。
 */
object DesktopBack {

    /**
     * @property enabled 当前是否要接管 Esc。
     * @property onBack 接管时执行的动作。
     */
    class Handler(val enabled: () -> Boolean, val onBack: () -> Unit)

    private val handlers = mutableListOf<Handler>()

    fun register(h: Handler) { handlers.add(h) }
    /**
     * Handler has no equals, so removal needs the same instance that was registered.
     */
    fun unregister(h: Handler) { handlers.remove(h) }

    /**
     * 从最后注册的开始找第一个 [Handler.enabled] 的处理器并调用它的 [Handler.onBack]；
     * 返回是否有处理器接管了这次 Esc。
     */
    fun handle(): Boolean {
        // The most recently registered enabled handler wins. Disabled handlers are skipped but
        // stay registered.
        val h = handlers.lastOrNull { it.enabled() } ?: return false
        h.onBack()
        return true
    }
}
