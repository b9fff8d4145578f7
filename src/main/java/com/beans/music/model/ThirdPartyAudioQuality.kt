/*
 * Defines four quality tiers for script sources, each with the string stored in preferences. It
 * reads and writes separate playback and download choices, and each choice falls back to 320k when
 * unset or unrecognised.
 */
package com.beans.music.model

import com.beans.music.core.Prefs

/**
 * 第三方音源（LX 脚本源）的音质档位。[raw] 是脚本源使用的取值，也是偏好里保存的值。
 * [fallbackChain] 是从本档起、逐档降低的尝试顺序。
 */
enum class ThirdPartyAudioQuality(val raw: String, val displayName: String) {
    KB128("128k", "标准 128K"),
    KB320("320k", "高品质 320K"),
    FLAC("flac", "无损 FLAC"),
    FLAC24BIT("flac24bit", "Hi-Res 24bit");

    /**
     * Declaration order is quality order, so FLAC gives FLAC, KB320, KB128, while KB128 gives only
     * itself.
     */
    val fallbackChain: List<ThirdPartyAudioQuality>
        get() = entries.filter { it.ordinal <= ordinal }.reversed()

    companion object {
        const val KEY = "beans.thirdPartyQuality"
        const val DOWNLOAD_KEY = "beans.downloadQuality"

        // Trims the input and matches case-insensitively; null never matches.
        fun fromSourceValue(value: String?): ThirdPartyAudioQuality? =
            entries.firstOrNull { it.raw.equals(value?.trim(), ignoreCase = true) }

        var current: ThirdPartyAudioQuality
            get() = fromSourceValue(Prefs.string(KEY)) ?: KB320
            set(value) = Prefs.putString(KEY, value.raw)

        var downloadCurrent: ThirdPartyAudioQuality
            get() = fromSourceValue(Prefs.string(DOWNLOAD_KEY)) ?: KB320
            set(value) = Prefs.putString(DOWNLOAD_KEY, value.raw)
    }
}
