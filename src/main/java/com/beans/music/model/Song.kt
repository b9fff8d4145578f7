/*
 * Song describes one track from any supported source and is serializable with kotlinx. It derives
 * a display duration, a source-scoped identity key and a VIP flag from its fields. The companion
 * builds a NetEase song from JSON, reading either of two key spellings for artists, album and
 * duration.
 */
package com.beans.music.model

import com.beans.music.core.arr
import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.objects
import com.beans.music.core.str
import kotlinx.serialization.Serializable
import org.json.JSONObject
import kotlin.math.max

@Serializable
data class Song(
    val id: Long,
    val name: String,
    val artists: String = "",
    val album: String = "",
    val coverURL: String? = null,
    val duration: Double = 0.0,
    val source: SongSource = SongSource.NETEASE,
    val qqMid: String? = null,
    val qqMediaMid: String? = null,
    val kugouHash: String? = null,
    val kugouAlbumAudioId: String? = null,
    val kugouAlbumId: String? = null,
    val kugouQualityHashes: Map<String, String>? = null,
    val bvid: String? = null,
    val biliCid: Long? = null,
    val fee: Int = 0,
    val localPath: String? = null,
    val lxInfo: String? = null,
) {
    val formattedDuration: String
        get() {
            // Truncates fractional seconds and clamps negatives to zero, so 125.7 becomes "2:05".
            val total = max(0, duration.toInt())
            return "%d:%02d".format(total / 60, total % 60)
        }

    /**
     * Prefixing the source keeps equal ids from different sources distinct; Bilibili prefers bvid
     * and falls back to the numeric id.
     */
    val identityKey: String
        get() = when (source) {
            SongSource.QQ -> "qq-$id"
            SongSource.KUGOU -> "kugou-$id"
            SongSource.NETEASE -> "netease-$id"
            SongSource.KUWO -> "kuwo-$id"
            SongSource.MIGU -> "migu-$id"
            SongSource.BILIBILI -> "bilibili-${bvid ?: id}"
            SongSource.LOCAL -> "local-$id"
        }

    // NetEase counts only fee 1 and 4 as VIP; other sources treat any non-zero fee as VIP.
    val isVIP: Boolean
        get() = when (source) {
            SongSource.NETEASE -> fee == 1 || fee == 4
            else -> fee != 0
        }

    companion object {
        /**
         * Returns null only when id is missing; every other field falls back to a default.
         */
        fun fromNetEase(json: JSONObject): Song? {
            val id = json.long_("id") ?: return null
            val artists = json.arr("artists") ?: json.arr("ar")
            // Artists without a name are skipped, and the rest are joined with " / ".
            val artistNames = artists.objects().mapNotNull { it.str("name") }.joinToString(" / ")

            var albumName = ""
            var coverURL: String? = null
            (json.obj("album") ?: json.obj("al"))?.let { album ->
                albumName = album.str("name") ?: ""
                val pic = album.str("picUrl") ?: album.str("blurPicUrl")
                // An empty picture URL is stored as null rather than "".
                coverURL = pic?.takeIf { it.isNotEmpty() }
            }
            // NetEase gives milliseconds, so 215000 becomes 215.0 seconds below.
            val durationMs = json.long_("duration") ?: json.long_("dt") ?: 0L

            return Song(
                id = id,
                name = json.str("name") ?: "",
                artists = artistNames,
                album = albumName,
                coverURL = coverURL,
                duration = durationMs.toDouble() / 1000.0,
                source = SongSource.NETEASE,
                fee = json.int_("fee") ?: 0,
            )
        }
    }
}
