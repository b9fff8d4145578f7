/*
 * Plays audio only through libmpv, implementing AudioEngine for the desktop. The constructor sets
 * up an mpv context, subscribes to pause and cache-pause changes, and starts a daemon thread. That
 * thread turns mpv events into state flags and into Events callbacks posted to the Swing thread.
 * Caller methods such as load, play and seekTo write the flags and send mpv commands directly, and
 * the event thread later confirms or corrects those flags. load stores its arguments so
 * prepareIfIdle can reload the same track once playback has gone idle.
 */
package com.beans.music.player

import android.net.Uri

import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.desktop.DesktopAudio
import com.beans.music.desktop.NativeLibs
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.StringArray
import com.sun.jna.ptr.DoubleByReference

import java.io.File
import java.net.URI
import java.util.Locale

import javax.swing.SwingUtilities

/**
 * 桌面端音频引擎：通过 JNA 内嵌 libmpv，只播放音频。
 *
 * - 以 string-encoding=UTF-8 加载 libmpv，路径/选项/标题按 UTF-8 传递。
 * - 通过 mpv_observe_property 订阅 pause / paused-for-cache；进度与时长用 time-pos / duration 现查。
 * - 事件在 mpv-events 守护线程收集，经 SwingUtilities.invokeLater 切回界面线程回调 events。
 */
class MpvEngine(
    private val events: AudioEngine.Events,
    private val headers: (Uri) -> Map<String, String>,
) : AudioEngine {

    private val mpv: Mpv = Native.load(
        NativeLibs.mpvPath(), Mpv::class.java, mapOf(Library.OPTION_STRING_ENCODING to "UTF-8")
    )
    /**
     * Construction throws if the context cannot be created, so an engine never exists without one.
     */
    private val ctx: Pointer = mpv.mpv_create() ?: error("mpv 启动失败")

    // 在事件线程与界面线程之间共享的标志；时间每次现查
    @Volatile private var loaded = false
    /**
     * wantPlay mirrors the requested pause state; it decides whether onReady is followed by
     * onIsPlayingChanged(true).
     */
    @Volatile private var wantPlay = false
    @Volatile private var buffering = false
    /**
     * idle starts true and becomes true again on end of file, on error and on stop; prepareIfIdle
     * only reloads while it is set.
     */
    @Volatile private var idle = true

    // load() 记住最近一次 (url, rate, meta)，供 prepareIfIdle 重新装载
    private var last: Triple<String, Float, AudioEngine.TrackMeta>? = null

    override val hasMedia get() = loaded
    override val playWhenReady get() = wantPlay
    override val isIdle get() = idle
    override val isBuffering get() = buffering

    init {
        // Options set here take effect only because they are applied before mpv_initialize below.
        fun init(k: String, v: String) = mpv.mpv_set_option_string(ctx, k, v)
        init("vid", "no")                 // 只出声，不开视频输出
        init("video", "no")               // 禁用视频轨
        init("audio-display", "no")        // 内嵌封面不开窗口
        init("idle", "yes")
        init("keep-open", "no")            // 播完回到 idle
        init("terminal", "no")
        init("msg-level", "all=error")
        init("input-default-bindings", "no")
        init("ytdl", "no")
        init("cache", "yes")
        init("demuxer-max-bytes", "64MiB")
        init("network-timeout", "20")
        init("audio-client-name", "托子音乐")
        init("volume-max", "100")          // 音量上限 100
        if (mpv.mpv_initialize(ctx) < 0) error("mpv 初始化失败")

        // 订阅两条布尔属性，变更由事件循环 MPV_EVENT_PROPERTY_CHANGE 推送
        mpv.mpv_observe_property(ctx, OBS_PAUSE, "pause", FORMAT_FLAG)
        mpv.mpv_observe_property(ctx, OBS_CACHE, "paused-for-cache", FORMAT_FLAG)

        // 把桌面音量滑块绑到 mpv：音量按平方曲线 v*v*100 映射，mute 单独设置
        applyVolume(DesktopAudio.volume.value, DesktopAudio.muted.value)
        // Assigning onChange replaces any earlier listener, so later slider and mute changes reach
        // this context.
        DesktopAudio.onChange = { v, m -> applyVolume(v, m) }

        // 事件循环跑在守护线程；进程退出时销毁 mpv 上下文
        Thread(::eventLoop, "mpv-events").apply { isDaemon = true }.start()
        // At JVM exit the hook tears down the context, and runCatching swallows any failure there.
        Runtime.getRuntime().addShutdownHook(Thread { runCatching { mpv.mpv_terminate_destroy(ctx) } })
    }

    private fun applyVolume(v: Float, muted: Boolean) {
        // Example: a slider value of 0.5 gives 0.5*0.5*100 = 25, sent as "25.0"; Locale.US keeps
        // the dot as the decimal separator.
        mpv.mpv_set_property_string(ctx, "volume", "%.1f".format(Locale.US, v * v * 100))
        mpv.mpv_set_property_string(ctx, "mute", if (muted) "yes" else "no")
    }

    /**
     * Runs an mpv command and returns its code; a negative code is logged as a warning with the
     * command name and is not thrown.
     */
    private fun command(vararg args: String): Int {
        val rc = mpv.mpv_command(ctx, StringArray(args, "UTF-8"))
        if (rc < 0) BeansLogger.log("mpv 命令失败：${args.firstOrNull()}｜${mpv.mpv_error_string(rc)}", LogLevel.WARN)
        return rc
    }

    /**
     * Returns null when mpv cannot supply the property, for example when no file is loaded; the
     * callers turn null into 0.
     */
    private fun getDouble(name: String): Double? {
        val ref = DoubleByReference()
        return if (mpv.mpv_get_property(ctx, name, FORMAT_DOUBLE, ref.pointer) >= 0) ref.value else null
    }

    /**
     * Every Events callback from the event thread goes through here, so listeners run on the Swing
     * thread in the order the events arrived.
     */
    private fun ui(block: () -> Unit) = SwingUtilities.invokeLater(block)

    // ── 事件循环（mpv-events 线程） ──
    private fun eventLoop() {
        while (true) {
            // Each call waits up to one second; event ids not handled below fall through, and the
            // loop waits again.
            val ev = MpvEvent(mpv.mpv_wait_event(ctx, 1.0))
            when (ev.eventId) {
                // A shutdown event is the only way out of the loop.
                EVENT_SHUTDOWN -> return
                // A new file counts as buffering and non-idle until it is loaded or playback
                // restarts.
                EVENT_START_FILE -> { buffering = true; idle = false; ui { events.onBuffering() } }
                EVENT_FILE_LOADED, EVENT_PLAYBACK_RESTART -> {
                    buffering = false
                    // A seek also raises playback-restart, so onReady fires again after each seek.
                    ui { events.onReady(); if (wantPlay) events.onIsPlayingChanged(true) }
                }
                EVENT_END_FILE -> when (ev.data?.getInt(0)) {  // mpv_event_end_file.reason
                    // A natural end clears loaded, so later pause changes are ignored and
                    // positionMs reads 0 until the next load.
                    END_EOF -> { loaded = false; idle = true; ui { events.onIsPlayingChanged(false); events.onEnded() } }
                    END_ERROR -> {
                        // On error only idle is set and loaded stays true; any end reason other
                        // than these two changes no state.
                        idle = true
                        val msg = runCatching { mpv.mpv_error_string(ev.data?.getInt(4) ?: 0) }
                            .getOrElse { "error ${ev.data?.getInt(4)}" }
                        ui { events.onError("mpv：$msg") }
                    }
                }
                EVENT_PROPERTY_CHANGE -> {
                    // A change event without data is skipped.
                    val p = MpvEventProperty(ev.data ?: continue)
                    // value stays null unless mpv delivers the property in flag format.
                    val value = if (p.format == FORMAT_FLAG) p.data?.getInt(0) == 1 else null
                    when (ev.replyUserdata) {
                        // Pause changes are ignored while nothing is loaded. Example: unpausing
                        // while buffering reports play-when-ready as true but isPlaying as false.
                        OBS_PAUSE -> if (value != null && loaded) {
                            wantPlay = !value
                            ui { events.onPlayWhenReadyChanged(!value); events.onIsPlayingChanged(!value && !buffering) }
                        }
                        OBS_CACHE -> if (value != null && loaded) {
                            buffering = value
                            ui { if (value) events.onBuffering() else events.onReady() }
                        }
                    }
                }
            }
        }
    }

    // ── AudioEngine ──
    override val positionMs: Long get() = if (!loaded) 0L else ((getDouble("time-pos") ?: 0.0) * 1000).toLong()
    /**
     * Seconds become milliseconds with truncation, so 12.3456 s gives 12345. Both this and
     * positionMs read 0 when nothing is loaded or the property is unavailable.
     */
    override val durationMs: Long get() = if (!loaded) 0L else ((getDouble("duration") ?: 0.0) * 1000).toLong()

    override fun load(url: String, startMs: Long, rate: Float, meta: AudioEngine.TrackMeta) {
        last = Triple(url, rate, meta)
        // 回源请求头随 loadfile 的每文件选项下发
        val uri = Uri.parse(url)
        // Headers are requested only for http and https URLs; other schemes get none.
        val h = if (uri.scheme == "http" || uri.scheme == "https") headers(uri) else emptyMap()
        val opts = buildList {
            // Example: startMs 1500 gives start=1.500, and rate 1.25 gives speed=1.25.
            if (startMs > 0) add("start=${"%.3f".format(Locale.US, startMs / 1000.0)}")
            add("speed=${"%.2f".format(Locale.US, rate)}")
            if (h.isNotEmpty()) {
                // Header pairs are separated by commas, so commas inside values become %2C before
                // the whole list gets its length prefix.
                val fields = h.entries.joinToString(",") { (k, v) -> "$k: ${v.replace(",", "%2C")}" }
                add("http-header-fields=%${fields.toByteArray(Charsets.UTF_8).size}%$fields")
            }
            // %长度% 转义，长度按 UTF-8 字节数计
            add("force-media-title=%${meta.title.toByteArray().size}%${meta.title}")
        }.joinToString(",")

        // The flags are set before loadfile so that pause events arriving during loading pass the
        // loaded check, and isIdle turns false at once.
        loaded = true; idle = false; buffering = true; wantPlay = true
        // Unpausing before loadfile makes the new file start playing even if the previous one was
        // paused.
        mpv.mpv_set_property_string(ctx, "pause", "no")
        // file: URI 转成本地绝对路径，转换失败则原样交给 mpv；网络地址按 beans.stub 改写
        val path = if (url.startsWith("file:")) runCatching { File(URI(url)).absolutePath }.getOrElse { url } else Http.stubbed(url)
        // replace discards the current file; a failed command is only logged, and the flags above
        // stay set.
        command("loadfile", path, "replace", "-1", opts)
        // These two callbacks run on the caller's thread, not through ui.
        events.onPlayWhenReadyChanged(true)
        events.onBuffering()
    }

    override fun play() { wantPlay = true; mpv.mpv_set_property_string(ctx, "pause", "no") }
    /**
     * play and pause both set wantPlay at once; the pause observer later reports the same state
     * and fires the callbacks.
     */
    override fun pause() { wantPlay = false; mpv.mpv_set_property_string(ctx, "pause", "yes") }

    override fun prepareIfIdle() {
        if (!idle) return
        // After end of file or stop, loaded is false, so positionMs is 0 and the track restarts
        // from the beginning.
        val (url, rate, meta) = last ?: return
        load(url, positionMs, rate, meta)
    }

    override fun seekTo(ms: Long) {
        if (!loaded) return
        // Example: 90500 ms becomes "90.500" seconds, measured from the start of the file.
        command("seek", "%.3f".format(Locale.US, ms / 1000.0), "absolute")
    }

    /**
     * The flags are cleared before the command; the end-file event that stop causes matches
     * neither EOF nor error, so onEnded does not fire.
     */
    override fun stop() { loaded = false; buffering = false; idle = true; command("stop") }

    /**
     * Changes only the speed of the current file; later loads use the rate passed to load.
     */
    override fun setRate(rate: Float) { mpv.mpv_set_property_string(ctx, "speed", "%.2f".format(Locale.US, rate)) }

    /**
     * These values are compared with raw ints read from libmpv structs, so they must equal
     * libmpv's enum values; the OBS ids come back as replyUserdata to tell the observed properties
     * apart.
     */
    private companion object {
        const val FORMAT_FLAG = 3
        const val FORMAT_DOUBLE = 5
        const val EVENT_SHUTDOWN = 1
        const val EVENT_START_FILE = 6
        const val EVENT_END_FILE = 7
        const val EVENT_FILE_LOADED = 8
        const val EVENT_PLAYBACK_RESTART = 21
        const val EVENT_PROPERTY_CHANGE = 22
        const val END_EOF = 0
        const val END_ERROR = 4
        const val OBS_PAUSE = 1L
        const val OBS_CACHE = 2L
    }
}

/**
 * Creating the engine loads libmpv and starts its event thread.
 */
fun createAudioEngine(
    events: AudioEngine.Events,
    headers: (Uri) -> Map<String, String>,
): AudioEngine = MpvEngine(events, headers)
