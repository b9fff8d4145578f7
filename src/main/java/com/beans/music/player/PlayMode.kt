/*
 * Three playback modes, each pairing a stored raw string with a Chinese display label.
 */
package com.beans.music.player

enum class PlayMode(val raw: String, val displayName: String) {
    SEQUENTIAL("sequential", "顺序播放"),
    REPEAT_ONE("repeatOne", "单曲循环"),
    SHUFFLE("shuffle", "随机播放");

    companion object {
        /**
         * Exact, case-sensitive match; a null or unknown raw value returns null.
         */
        fun fromRaw(raw: String?): PlayMode? = entries.firstOrNull { it.raw == raw }
    }
}
