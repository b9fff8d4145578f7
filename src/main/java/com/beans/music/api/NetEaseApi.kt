package com.beans.music.api

import com.beans.music.core.ApiException
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.core.arr
import com.beans.music.core.int_
import com.beans.music.core.long_
import com.beans.music.core.obj
import com.beans.music.core.objects
import com.beans.music.core.str
import com.beans.music.core.urlEncode
import com.beans.music.model.NetEaseUser
import com.beans.music.model.Playlist
import com.beans.music.model.Song
import java.util.concurrent.CancellationException
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

/** 网易云音乐接口：music.163.com 的 JSON 请求；登录 cookie（MUSIC_U 等）存在 Prefs，随每个请求发送。 */
object NetEaseApi {
    private const val BASE = "https://music.163.com"
    private const val COOKIE_KEY = "beans.netease.cookie.v1"

    data class SongURLInfo(val url: String?, val freeTrial: Boolean)
    data class TopList(val id: Long, val name: String, val updateFrequency: String, val coverURL: String?)

    private suspend fun get(path: String): JSONObject {
        val cookie = Prefs.stringMap(COOKIE_KEY).entries.joinToString("; ") { "${it.key}=${it.value}" }
        val r = Http.get(BASE + path, mapOf("Cookie" to cookie, "Referer" to "$BASE/"))
        val json = JSONObject(r.text)
        val code = json.int_("code") ?: r.code
        if (code != 200) throw ApiException(json.str("message") ?: "网易云请求失败（$code）", code)
        return json
    }

    private fun songs(a: JSONArray?): List<Song> = a.objects().mapNotNull { Song.fromNetEase(it) }

    suspend fun search(keyword: String, limit: Int): List<Song> =
        songs(get("/api/search/get/web?type=1&s=${urlEncode(keyword)}&limit=$limit&offset=0").obj("result")?.arr("songs"))

    /** 按音质等级取播放地址；freeTrial = 只给了试听片段。 */
    suspend fun songURLInfo(ids: List<Long>, level: String): Map<Long, SongURLInfo> =
        get("/api/song/enhance/player/url/v1?ids=${urlEncode(ids.joinToString(",", "[", "]"))}&level=$level&encodeType=flac")
            .arr("data").objects().mapNotNull { o ->
                o.long_("id")?.let { it to SongURLInfo(o.str("url")?.takeIf { u -> u.isNotEmpty() }, !o.isNull("freeTrialInfo")) }
            }.toMap()

    /** (原文歌词, 翻译)，没有的为 null。 */
    suspend fun lyricWithTranslation(id: Long): Pair<String?, String?> {
        val j = get("/api/song/lyric?id=$id&lv=-1&tv=-1")
        return j.obj("lrc")?.str("lyric")?.takeIf { it.isNotEmpty() } to j.obj("tlyric")?.str("lyric")?.takeIf { it.isNotEmpty() }
    }

    suspend fun albumSongs(albumId: Long): List<Song> = songs(get("/api/v1/album/$albumId").arr("songs"))

    suspend fun artistHotSongs(id: Long, limit: Int): List<Song> = songs(get("/api/artist/top/song?id=$id").arr("songs")).take(limit)

    /** 收藏 / 取消收藏到「我喜欢的音乐」（需登录）。 */
    suspend fun likeSong(id: Long, like: Boolean) { get("/api/radio/like?alg=itembased&trackId=$id&like=$like") }

    suspend fun playlistTracks(id: Long): List<Song> = songs(get("/api/v6/playlist/detail?id=$id&n=1000").obj("playlist")?.arr("tracks"))

    suspend fun dailyRecommend(): List<Song> = songs(get("/api/v3/discovery/recommend/songs").obj("data")?.arr("dailySongs"))

    suspend fun personalFM(limit: Int): List<Song> = songs(get("/api/v1/radio/get?limit=$limit").arr("data")).take(limit)

    suspend fun topLists(): List<TopList> = get("/api/toplist/detail").arr("list").objects().mapNotNull { o ->
        o.long_("id")?.let { TopList(it, o.str("name") ?: "", o.str("updateFrequency") ?: "", o.str("coverImgUrl")) }
    }

    /** 首页推荐歌单：登录后 = 每日推荐 + 推荐歌单合并去重，未登录只取推荐歌单。 */
    suspend fun recommendedHomePlaylists(loggedIn: Boolean, count: Int): List<Playlist> =
        if (loggedIn) coroutineScope { mergeRecommendedHomePlaylists(count) } else personalizedPlaylists(count)

    /** 每日推荐歌单（需登录） */
    suspend fun recommendResource(): List<Playlist> =
        get("/api/v1/discovery/recommend/resource").arr("recommend").objects().mapNotNull { Playlist.fromNetEasePersonalized(it) }

    suspend fun personalizedPlaylists(limit: Int): List<Playlist> =
        get("/api/personalized/playlist?limit=$limit").arr("result").objects().mapNotNull { Playlist.fromNetEasePersonalized(it) }

    /** 异常不抛出，返回 null（取消除外） */
    suspend fun <T> quiet(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    /** 当前 cookie 的账号；未登录为 null */
    suspend fun account(): NetEaseUser? = get("/api/nuser/account/get").obj("profile")?.let { NetEaseUser.fromJson(it) }

    suspend fun userPlaylists(uid: Long): List<Playlist> =
        get("/api/user/playlist?uid=$uid&limit=1000&offset=0").arr("playlist").objects().mapNotNull { Playlist.fromNetEase(it) }

    fun clearCookies() = Prefs.remove(COOKIE_KEY)

    fun importWebCookies(cookies: Map<String, String>) = Prefs.putStringMap(COOKIE_KEY, cookies)
}
