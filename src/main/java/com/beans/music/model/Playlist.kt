/*
 * Describes a playlist and builds it from NetEase JSON through two parsers, one for full playlist
 * objects and one for personalized recommendations. Both parsers return null when the id is
 * absent, and they fill other missing fields with empty or zero defaults. The
 * isNetEaseLikedPlaylist property then classifies a parsed playlist by its specialType or its
 * name.
 */
package com.beans.music.model

import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.str
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class Playlist(
    val id: Long,
    val name: String,
    val coverURL: String? = null,
    val trackCount: Int = 0,
    val creatorName: String = "",
    val specialType: Int = 0,
    val source: SongSource = SongSource.NETEASE,
) {
    companion object {
        fun fromNetEase(json: JSONObject): Playlist? {
            // A missing id rejects the whole object, so the parser returns null.
            val id = json.long_("id") ?: return null
            // Prefers coverImgUrl and falls back to picUrl only when the first key yields null, so
            // an empty coverImgUrl is kept and then turned into null below.
            val coverURL = json.str("coverImgUrl") ?: json.str("picUrl")
            val name = json.str("name") ?: ""
            return Playlist(
                id = id,
                name = name,
                coverURL = if (coverURL.isNullOrEmpty()) null else coverURL,
                trackCount = json.int_("trackCount") ?: 0,
                creatorName = json.obj("creator")?.str("nickname") ?: "",
                specialType = json.int_("specialType") ?: 0,
                source = SongSource.NETEASE,
            )
        }

        /** 推荐歌单只读取 id、name、picUrl 和 specialType 字段 */
        fun fromNetEasePersonalized(json: JSONObject): Playlist? {
            val id = json.long_("id") ?: return null
            val name = json.str("name") ?: ""
            // An empty picUrl becomes null, which matches the cover handling in fromNetEase.
            val picUrl = json.str("picUrl")?.takeIf { it.isNotEmpty() }
            val specialType = json.int_("specialType") ?: 0
            return Playlist(
                id = id,
                name = name,
                coverURL = picUrl,
                trackCount = 0,
                creatorName = "",
                specialType = specialType,
                source = SongSource.NETEASE,
            )
        }
    }

    /** 是否为网易云「我喜欢的音乐」歌单 */
    val isNetEaseLikedPlaylist: Boolean
        get() = source == SongSource.NETEASE && (
            specialType == 5 ||
            name == "我喜欢的音乐" ||
            name.contains("liked songs", ignoreCase = true)
        )
}
