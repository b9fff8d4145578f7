/*
 * Lists the places a song can come from, each with a Chinese display label and a short provider
 * code, and serializes them as lowercase names. Sources can be looked up by that lowercase name or
 * by provider code.
 */
package com.beans.music.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 模型层：歌曲来源。 */
@Serializable
enum class SongSource(val displayName: String, val providerCode: String) {
    @SerialName("netease") NETEASE("网易云", "wy"),
    @SerialName("qq") QQ("QQ音乐", "tx"),
    @SerialName("kugou") KUGOU("酷狗", "kg"),
    @SerialName("kuwo") KUWO("酷我", "kw"),
    @SerialName("migu") MIGU("咪咕", "mg"),
    @SerialName("bilibili") BILIBILI("B站", "bili"),
    @SerialName("local") LOCAL("本地", "local");

    /** 原始值（小写的枚举名）。 */
    val raw: String get() = name.lowercase()

    /** 拥有官方 API 的来源。 */
    val hasOfficialApi: Boolean get() = this == NETEASE || this == QQ || this == KUGOU

    companion object {
        val platforms: List<SongSource> = listOf(NETEASE, QQ, KUGOU)

        /**
         * An unknown or null name falls back to NETEASE, so fromRaw("spotify") gives NETEASE;
         * fromProviderCode returns null in that case instead.
         */
        fun fromRaw(raw: String?): SongSource =
            entries.firstOrNull { it.raw == raw } ?: NETEASE

        fun fromProviderCode(code: String?): SongSource? =
            entries.firstOrNull { it.providerCode == code }
    }
}
