/*
 * Lets any code post a short message with a flag for longer display, which subscribers collect and
 * render.
 */
package com.beans.music.core

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.map

/**
 * 全局提示信号：各处需要弹轻提示时往这里丢一条消息，由订阅方统一渲染。
 */
object ToastCenter {
    /**
     * There is no replay, so messages sent with no collector are lost. If slow collectors fill the
     * buffer of 8, tryEmit drops the new message.
     */
    private val _messages = MutableSharedFlow<Pair<String, Boolean>>(extraBufferCapacity = 8)

    /** Each message with whether it asks for a longer showing. */
    val toasts = _messages.asSharedFlow()
    /**
     * Strips the long flag for collectors that only need the text.
     */
    val messages = toasts.map { it.first }

    fun show(message: String, long: Boolean = false) {
        _messages.tryEmit(message to long)
    }
}
