/*
 * Holds boot-related setting keys and an intent extra name; canStartFromBackground ignores its
 * argument and returns true.
 */
package com.beans.music.boot

/**
 * 开机启动相关的设置 key；后台启动始终被允许。
 */
object BootReceiver {
    const val EXTRA_FROM_BOOT = "fromBoot"

    fun canStartFromBackground(@Suppress("UNUSED_PARAMETER") context: Any?): Boolean =
        true

    const val AUTOSTART_KEY = "beans.boot.autostart"
    const val BACKGROUND_KEY = "beans.boot.background"
}
