package com.beans.music.player

/**
 * 服务预热开关。
 *
 * 这是个空兼容外壳：只保留开关和两个空操作方法。
 */
object AudioWarmup {

    /** 设置 key。 */
    const val KEY = "beans.playback.audioWarmup"

    /** 预热开关。 */
    var enabled: Boolean = false

    /** 保活；空壳下为 no-op。 */
    fun keepAwake() {
    }

    /** 释放；空壳下为 no-op。 */
    fun releaseSoon() {
    }
}
