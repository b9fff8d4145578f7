/*
 * Maps one NetEase comment JSON object to an immutable comment, and the caller decides whether it
 * is marked hot. Only a missing commentId yields null; other missing fields become empty text,
 * zero or null.
 */
package com.beans.music.model

import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.str
import org.json.JSONObject

/** 模型层：网易云歌曲评论。 */
data class SongComment(
    val id: Long,
    val content: String,
    val nickname: String,
    val avatarURL: String?,
    val timeMillis: Long,
    val likedCount: Int,
    val isHot: Boolean = false,
) {
    companion object {
        fun fromNetEase(json: JSONObject, isHot: Boolean = false): SongComment? {
            val id = json.long_("commentId") ?: return null
            // With no user object, nickname becomes empty and avatarURL null; an empty avatarUrl
            // string is also turned into null.
            val user = json.obj("user")
            return SongComment(
                id = id,
                content = json.str("content").orEmpty(),
                nickname = user?.str("nickname").orEmpty(),
                avatarURL = user?.str("avatarUrl")?.takeIf { it.isNotEmpty() },
                timeMillis = json.long_("time") ?: 0L,
                likedCount = json.int_("likedCount") ?: 0,
                isHot = isHot,
            )
        }
    }
}
