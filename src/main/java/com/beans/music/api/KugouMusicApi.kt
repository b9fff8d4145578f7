package com.beans.music.api

import com.beans.music.auth.KugouMusicAuth
import com.beans.music.core.ApiException
import com.beans.music.core.Http
import com.beans.music.core.arr
import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.objects
import com.beans.music.core.str
import com.beans.music.core.urlEncode
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.KugouTopInfo
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import java.util.Base64
import org.json.JSONObject

/** 酷狗音乐接口：各服务主机上的 JSON 请求（带登录 cookie），结果转成 Song / Playlist / KugouTopInfo。 */
object KugouMusicApi {
    private const val CDN = "https://mobilecdn.kugou.com/api/v3"

    private suspend fun json(url: String): JSONObject =
        JSONObject(Http.get(url, mapOf("Cookie" to KugouMusicAuth.cookieHeader)).text)

    /** status=1 才算成功（付费歌曲的播放地址给 2） */
    private suspend fun get(url: String): JSONObject {
        val j = json(url)
        if (j.int_("status") != 1) throw ApiException(j.str("error") ?: "酷狗请求失败", j.int_("errcode") ?: -1)
        return j
    }

    private suspend fun songs(url: String): List<Song> = get(url).obj("data")?.arr("info").objects().mapNotNull { song(it) }

    /** 第一个有值（非 null、非空串）的字段 */
    fun JSONObject.pick(vararg keys: String): Any? =
        keys.firstNotNullOfOrNull { k -> opt(k)?.takeIf { it != JSONObject.NULL && it != "" } }

    fun int(v: Any?): Int? = when (v) {
        is Number -> v.toInt()
        is String -> v.trim().toIntOrNull()
        else -> null
    }

    private fun song(o: JSONObject): Song? {
        val hash = o.str("hash")?.takeIf { it.isNotEmpty() } ?: return null
        val audioId = o.pick("album_audio_id", "audio_id")?.toString()
        // 各音质的 hash：128k 就是 hash 本身
        val hashes = linkedMapOf("128k" to hash)
        o.str("320hash")?.takeIf { it.isNotEmpty() }?.let { hashes["320k"] = it }
        o.str("sqhash")?.takeIf { it.isNotEmpty() }?.let { hashes["flac"] = it }
        return Song(
            id = audioId?.toLongOrNull() ?: 0L,
            name = o.pick("songname", "filename")?.toString() ?: "",
            artists = o.pick("singername", "author_name")?.toString() ?: "",
            album = o.str("album_name") ?: "",
            coverURL = o.str("img")?.replace("{size}", "400"),
            duration = (int(o.pick("duration")) ?: 0).toDouble(),
            source = SongSource.KUGOU,
            kugouHash = hash,
            kugouAlbumAudioId = audioId,
            kugouAlbumId = o.pick("album_id")?.toString(),
            kugouQualityHashes = hashes,
            // privilege 10 = 会员歌曲
            fee = if (int(o.pick("privilege")) == 10) 1 else 0,
        )
    }

    suspend fun searchSongs(keyword: String, limit: Int): List<Song> =
        songs("$CDN/search/song?keyword=${urlEncode(keyword)}&page=1&pagesize=$limit")

    suspend fun artistSongs(id: String, page: Int, pageSize: Int): List<Song> =
        songs("$CDN/singer/song?singerid=${urlEncode(id)}&page=$page&pagesize=$pageSize")

    /** 歌单曲目按 fsort/sort/position 排序 */
    suspend fun playlistSongs(id: Long): List<Song> =
        get("$CDN/special/song?specialid=$id&page=1&pagesize=500").obj("data")?.arr("info").objects()
            .sortedWith(PlaylistSongComparator()).mapNotNull { song(it) }

    suspend fun rankSongs(id: Long, limit: Int): List<Song> = songs("$CDN/rank/song?rankid=$id&page=1&pagesize=$limit")

    suspend fun everydayRecommend(limit: Int): List<Song> = songs("$CDN/everyday/recommend?pagesize=$limit")

    suspend fun personalFM(limit: Int): List<Song> = songs("$CDN/personal/fm?pagesize=$limit")

    suspend fun recommendPlaylists(limit: Int): List<Playlist> =
        get("$CDN/category/special?page=1&pagesize=$limit").obj("data")?.arr("info").objects().mapNotNull { o ->
            o.long_("specialid")?.let {
                Playlist(it, o.str("specialname") ?: "", o.str("imgurl")?.replace("{size}", "400"),
                    o.int_("songcount") ?: 0, o.str("nickname") ?: "", source = SongSource.KUGOU)
            }
        }

    suspend fun topLists(limit: Int): List<KugouTopInfo> =
        get("$CDN/rank/list?withsong=0").obj("data")?.arr("info").objects().mapNotNull { o ->
            o.long_("rankid")?.let { KugouTopInfo(it, o.str("rankname") ?: "", o.str("update_frequency") ?: "", o.str("imgurl")?.replace("{size}", "400")) }
        }.take(limit)

    /** 按音质取对应 hash（没有就往下找，最后用标准 hash）的播放地址 */
    suspend fun songURL(song: Song, quality: BeansAudioQuality): String? {
        val types = listOf("flac24bit", "flac", "320k", "128k")
        val from = when (quality) {
            BeansAudioQuality.HIRES -> 0
            BeansAudioQuality.LOSSLESS -> 1
            BeansAudioQuality.EXHIGH -> 2
            else -> 3
        }
        val hash = types.drop(from).firstNotNullOfOrNull { song.kugouQualityHashes?.get(it) }
            ?: song.kugouHash?.takeIf { it.isNotEmpty() } ?: return null
        return get("https://trackercdn.kugou.com/i/v2/?cmd=25&pid=3&behavior=play&hash=$hash&album_id=${song.kugouAlbumId.orEmpty()}&album_audio_id=${song.kugouAlbumAudioId.orEmpty()}")
            .arr("url")?.optString(0)?.takeIf { it.isNotEmpty() }
    }

    /** 先按 hash + 时长搜歌词候选，再下载首个候选（base64 的 lrc） */
    suspend fun lyric(hash: String, duration: Double): String? {
        val c = json("https://lyrics.kugou.com/search?ver=1&man=yes&client=mobi&hash=$hash&duration=${(duration * 1000).toLong()}")
            .arr("candidates").objects().firstOrNull() ?: return null
        val d = json("https://lyrics.kugou.com/download?ver=1&client=pc&fmt=lrc&charset=utf8&id=${c.str("id")}&accesskey=${c.str("accesskey")}")
        return d.str("content")?.let { String(Base64.getDecoder().decode(it), Charsets.UTF_8) }
    }
}
