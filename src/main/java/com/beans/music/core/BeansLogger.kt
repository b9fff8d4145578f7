/*
 * Keeps the latest 800 timestamped log lines in memory and mirrors each line to Android Log under
 * the tag Beans. All three methods synchronize on the object, which also guards the shared
 * SimpleDateFormat.
 */
package com.beans.music.core

import android.util.Log
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.collections.ArrayDeque

/**
 * 应用内诊断日志环形缓冲，带时间戳，固定上限。
 *
 * 线程安全：所有入出口都经 [synchronized]。
 */
object BeansLogger {
    private const val MAX = 800
    private val lines = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    @Synchronized
    fun log(message: String, level: LogLevel = LogLevel.INFO) {
        val line = "${fmt.format(Date())} [${level.name}] $message"
        lines.addLast(line)
        // Drops the oldest lines so the buffer never exceeds MAX; the Android Log copy has no
        // timestamp or level prefix.
        while (lines.size > MAX) lines.removeFirst()
        when (level) {
            LogLevel.DEBUG -> { Log.d("Beans", message) }
            LogLevel.INFO -> { Log.i("Beans", message) }
            LogLevel.WARN -> { Log.w("Beans", message) }
            LogLevel.ERROR -> { Log.e("Beans", message) }
        }
    }

    @Synchronized
    fun snapshot(): List<String> = lines.toList()

    @Synchronized
    fun clear() = lines.clear()
}
