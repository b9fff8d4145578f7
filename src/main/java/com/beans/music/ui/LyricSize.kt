package com.beans.music.ui

/**
 * 歌词字号。挂在 `beans.lyricSize` 存档上，[scale] 为字号倍数。
 *
 * 默认 [MEDIUM]（即原样式）。
 */
enum class LyricSize(val label: String, val scale: Float) {
    /**
     * Entry names are what get stored, so renaming one resets saved choices to MEDIUM.
     */
    SMALL("小", 0.85f),
    MEDIUM("中", 1.0f),
    LARGE("大", 1.25f),
    XLARGE("超大", 1.55f)
}
