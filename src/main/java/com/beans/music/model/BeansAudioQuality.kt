/*
 * Lists audio quality levels and maps the level string saved in preferences back to an entry.
 */
package com.beans.music.model

import com.beans.music.core.Prefs

/**
 * Beans 源支持的音质等级。
 *
 * [KEY] 是偏好设置中保存所选等级的键;未设置或无法识别时 [current] 默认为 [HIRES]。
 */
enum class BeansAudioQuality(val level: String, val displayName: String) {
    STANDARD("standard", "标准"),
    HIGHER("higher", "较高"),
    EXHIGH("exhigh", "极高"),
    LOSSLESS("lossless", "无损"),
    HIRES("hires", "Hi-Res");

    companion object {
        const val KEY = "beans.audioQuality"

        /**
         * Matches on level, not the enum name or displayName; null or an unknown string gives
         * null.
         */
        fun fromRaw(raw: String?): BeansAudioQuality? =
            entries.firstOrNull { it.level == raw }

        val current: BeansAudioQuality
            get() = fromRaw(Prefs.string(KEY))
                ?: BeansAudioQuality.HIRES
    }
}
