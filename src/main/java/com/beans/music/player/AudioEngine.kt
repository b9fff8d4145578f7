package com.beans.music.player

/**
 * 音频引擎抽象。
 * 业务一路（播放控制 / 预加载 / AutoCache）只认这份接口。
 *
 * 契约要点：
 * - 用 ms 作为位置单位；
 * - 回调通过 [Events] 接口；
 * - [Events.onReady] 表示准备就绪，[Events.onEnded] 表示终点，
 *   [Events.onError] 表示失败。
 */
interface AudioEngine {
    /** 是否已加载过媒体（不一定在播放）。 */
    val hasMedia: Boolean
    /** 当前 playWhenReady：true=希望播放（可能在缓冲中），false=暂停。 */
    val playWhenReady: Boolean
    /** 引擎是否空闲。 */
    val isIdle: Boolean
    /** 是否正在缓冲。 */
    val isBuffering: Boolean

    /**
     * Milliseconds, the position unit used across this whole contract.
     */
    val positionMs: Long
    val durationMs: Long

    /**
     * 设置媒体 + 起始位置。
     *
     * @param url 远端 / 本地 fileUrl
     * @param startMs 起始位置（毫秒）
     * @param rate 播放速率
     * @param meta 曲目元数据
     */
    fun load(url: String, startMs: Long, rate: Float, meta: TrackMeta)

    fun play()

    fun pause()

    /** 空闲时 prepare。 */
    fun prepareIfIdle()

    /**
     * Same millisecond unit as positionMs and the startMs of load.
     */
    fun seekTo(ms: Long)

    fun stop()

    fun setRate(rate: Float)

    /** 引擎回调。 */
    interface Events {
        fun onIsPlayingChanged(isPlaying: Boolean)
        fun onBuffering()
        fun onReady()
        fun onEnded()
        fun onError(description: String)
        // Separate from onIsPlayingChanged: playWhenReady can stay true while buffering, when
        // nothing is audibly playing.
        fun onPlayWhenReadyChanged(playWhenReady: Boolean)
    }

    /** 曲目元数据。 */
    data class TrackMeta(
        val id: String,
        val title: String,
        val artist: String,
        val album: String,
        val artworkUrl: String?
    )
}
