/*
 * Builds one request task per source and races them through UnblockService.raceFirstNonNull. It
 * returns the first non-null Resolved, or null when no source yields one.
 */
package com.beans.music.source

import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.resolveSourcesScope(uniqueSources: List<ThirdPartySource>, name: String, artists: String, songID: Long, songSource: SongSource, qqMid: String, qqMediaMid: String, kugouID: String, quality: ThirdPartyAudioQuality, excludedHosts: Set<String>, lxInfo: String, durationSec: Double, refresh: Boolean): UnblockService.Resolved? =
    UnblockService.raceFirstNonNull(uniqueSources.map { source ->
        suspend {
            // Script sources also receive lxInfo, durationSec and refresh, while preset sources
            // get only the shared lookup fields.
            when {
                UnblockService.isScriptSource(source) -> UnblockService.scriptSourceRequest(source, name, artists, songID, songSource, qqMid, qqMediaMid, kugouID, quality, excludedHosts, lxInfo, durationSec, refresh)
                else -> UnblockService.presetSourceRequest(source, name, artists, songID, songSource, qqMid, qqMediaMid, kugouID, quality, excludedHosts)
            }
        }
    })
