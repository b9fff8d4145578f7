package com.beans.music.player

import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.ThirdPartyAudioQuality

/**
 * Any quality other than the three named maps to the top tier.
 */
internal val ThirdPartyAudioQuality.neteaseLevel: String
    get() = when (this) {
        ThirdPartyAudioQuality.KB128 -> "standard"
        ThirdPartyAudioQuality.KB320 -> "exhigh"
        ThirdPartyAudioQuality.FLAC -> "lossless"
        else -> "hires"
    }

internal val ThirdPartyAudioQuality.beansQuality: BeansAudioQuality
    get() = when (this) {
        ThirdPartyAudioQuality.KB128 -> BeansAudioQuality.STANDARD
        ThirdPartyAudioQuality.KB320 -> BeansAudioQuality.EXHIGH
        ThirdPartyAudioQuality.FLAC -> BeansAudioQuality.LOSSLESS
        else -> BeansAudioQuality.HIRES
    }

/**
 * Only the two bitrate tiers produce mp3; every other quality gets flac.
 */
internal val ThirdPartyAudioQuality.defaultFileExtension: String
    get() = if (this == ThirdPartyAudioQuality.KB128 || this == ThirdPartyAudioQuality.KB320) "mp3" else "flac"
