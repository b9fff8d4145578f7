package com.beans.music.ui

/**
 * 播放器视觉风格。
 *
 * - [COVER] 旋转封面。
 * - [VINYL] 唱片机。
 */
enum class PlayerStyle(val label: String) {
    /**
     * Saved by enum name, so renaming a constant resets stored choices to COVER.
     */
    COVER("旋转封面"),
    VINYL("唱片机"),
}
