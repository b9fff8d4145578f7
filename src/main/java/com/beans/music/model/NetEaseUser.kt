/*
 * Builds a serializable user profile from JSON and derives a VIP badge from its level.
 */
package com.beans.music.model

import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.str
import kotlinx.serialization.Serializable
import org.json.JSONObject

@Serializable
data class NetEaseUser(
    val uid: Long,
    val nickname: String,
    val avatarURL: String? = null,
    val vipType: Int = 0,
) {
    val vipBadge: String?
        get() = when {
            // Level 11 or higher reads SVIP, 1 to 10 VIP, zero or negative none.
            vipType >= 11 -> "SVIP"
            vipType > 0 -> "VIP"
            else -> null
        }

    companion object {
        fun fromJson(json: JSONObject): NetEaseUser? {
            // Falls back from userId to id; with neither, returns null.
            val uid = json.long_("userId") ?: json.long_("id") ?: return null
            val nickname = json.str("nickname") ?: ""
            // Empty avatar strings become null.
            val avatarURL = json.str("avatarUrl")?.takeIf { it.isNotEmpty() }
            val vipType = json.int_("vipType") ?: 0
            return NetEaseUser(uid = uid, nickname = nickname, avatarURL = avatarURL, vipType = vipType)
        }
    }
}
