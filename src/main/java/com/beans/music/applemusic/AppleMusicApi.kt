/*
 * Imports Apple Music playlists, albums and charts through the amp-api catalog, using a bearer
 * token scraped from the public web player. The token lives in a volatile field backed by Prefs;
 * api() fetches one through refreshToken() when it is absent and fetches again once after a 401 or
 * 403. fetch() reads the first response, follows the tracks "next" pages and turns entries into
 * SpotifyImporter lists through track() and artwork(). loadMatched(), import() and matchChart()
 * pass those lists to SpotifyImporter.matchList.
 */
package com.beans.music.applemusic

import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.spotify.SpotifyImporter
import org.json.JSONObject

/**
 * Apple Music 歌单导入:
 *  - 从官网网页拿"网页播放器令牌"(JWT),直接打 amp-api,无需别的 key。
 *  - 令牌会随时间失效,401/403 自动重抓一次。持久化到 Prefs。
 */
object AppleMusicApi {

    /**
     * storefront is the two-letter region from the link, type is "playlist" or "album", and id is
     * either a pl.-prefixed id or a number.
     */
    data class Ref(val storefront: String, val type: String, val id: String)
    /**
     * charts() fills songs and songCovers together, so index i in one belongs to index i in the
     * other.
     */
    data class Charts(
        val songsTitle: String,
        val songs: List<SpotifyImporter.SpotifyTrack>,
        val songCovers: List<String?>,
        val playlists: List<PlaylistCard>,
    )
    data class PlaylistCard(val storefront: String, val id: String, val name: String, val curator: String, val coverURL: String?)

    private const val UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/130.0 Safari/537.36"
    private const val API = "https://amp-api.music.apple.com"
    private const val TOKEN_KEY = "beans.appleMusic.token"
    private const val LANG = "zh-Hans-CN" // 取数优先中文文案
    const val GLOBAL_TOP100_ID = "pl.d25f5d1181894928af76c85c967f8f31"

    /**
     * For "music.apple.com/cn/album/some-name/12345?i=6" this gives storefront cn, type album and
     * id 12345. The optional slug needs a trailing slash, so it cannot take the id, and anything
     * after the id is ignored.
     */
    private val linkRegex = Regex("""music\.apple\.com/([a-z]{2})/(playlist|album)/(?:[^/?#\s]+/)?(pl\.[A-Za-z0-9._\-]+|\d+)""")

    @Volatile
    private var token: String? = Prefs.string(TOKEN_KEY)

    // ---------- 链接解析 ----------

    fun parseLink(text: String): Ref? {
        // find() searches the whole text, so a link inside shared text still parses, and the first
        // match wins.
        val m = linkRegex.find(text) ?: return null
        return Ref(m.groupValues[1], m.groupValues[2], m.groupValues[3])
    }

    fun looksLikeAppleMusic(text: String?): Boolean = text != null && parseLink(text) != null

    // ---------- 网页播放器令牌 ----------

    /** 从官网 browse 页定位 index JS,捞出 JWT(payload.iss == "AMPWebPlay"),存起来 */
    private suspend fun refreshToken(): String {
        // Two steps: the browse page HTML gives the index script path, and that script's body
        // holds the token.
        val browse = Http.get("https://music.apple.com/us/browse", mapOf("User-Agent" to UA)).text
        val scriptPath = Regex("""src="(/assets/index[^"]+\.js)"""").find(browse)?.groupValues?.get(1)
            ?: throw Exception("Apple Music 网页改版了，读不到令牌")
        val body = Http.get("https://music.apple.com$scriptPath", mapOf("User-Agent" to UA)).text
        val jwt = Regex("""eyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+""").findAll(body)
            .map { it.value }
            .firstOrNull { j ->
                runCatching {
                    // The middle segment is decoded as unpadded base64url; a candidate that fails
                    // to decode or parse counts as no match through runCatching.
                    val part = j.split(".")[1]
                    val json = String(android.util.Base64.decode(part, android.util.Base64.URL_SAFE or android.util.Base64.NO_WRAP or android.util.Base64.NO_PADDING))
                    JSONObject(json).optString("iss") == "AMPWebPlay"
                }.getOrDefault(false)
            } ?: throw Exception("Apple Music 网页里没找到令牌")
        // Stored in memory and in Prefs before returning, so later calls and later launches reuse
        // it.
        token = jwt
        Prefs.putString(TOKEN_KEY, jwt)
        BeansLogger.log("Apple Music 令牌已更新", LogLevel.INFO)
        return jwt
    }

    private suspend fun api(path: String): JSONObject {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // A stored token is reused until the server rejects it.
            val tk = token ?: refreshToken()
            var r = authorizedGet(path, tk)
            // 401/403 多半是令牌过期/失效,重抓一次再试
            if (r.code == 401 || r.code == 403) {
                // One retry only: if the fresh token is also rejected, the !r.ok check below
                // throws with that code.
                val fresh = refreshToken()
                r = authorizedGet(path, fresh)
            }
            if (r.code == 404) throw Exception("歌单不存在，或者不是公开歌单")
            if (!r.ok) throw Exception("Apple Music 返回 ${r.code}")
            JSONObject(r.text)
        }
    }

    private suspend fun authorizedGet(path: String, tk: String): com.beans.music.core.HttpResult {
        return Http.get("$API$path", mapOf(
            "User-Agent" to UA,
            "Authorization" to "Bearer $tk",
            "Origin" to "https://music.apple.com",
        ))
    }

    // ---------- 歌单取数 ----------

    private fun withLang(path: String) = path + (if (path.contains('?')) "&" else "?") + "l=$LANG"

    suspend fun fetch(ref: Ref): SpotifyImporter.SpotifyList {
        // Any type other than "album" is treated as a playlist.
        val kind = if (ref.type == "album") "albums" else "playlists"
        // include=tracks puts the first page of tracks in relationships, so the loop needs no
        // extra request to start.
        val first = api(withLang("/v1/catalog/${ref.storefront}/$kind/${ref.id}?include=tracks"))
        val item = first.optJSONArray("data")?.optJSONObject(0) ?: throw Exception("歌单不存在，或者不是公开歌单")
        val attrs = item.optJSONObject("attributes") ?: JSONObject()
        val tracks = ArrayList<SpotifyImporter.SpotifyTrack>()
        var relTracks = item.optJSONObject("relationships")?.optJSONObject("tracks")
        // The loop stops when next is empty, when MAX_TRACKS is reached, or when a page fetch
        // fails; a failure yields null and keeps the tracks already gathered.
        while (relTracks != null) {
            val data = relTracks.optJSONArray("data")
            if (data != null) for (i in 0 until data.length()) track(data.optJSONObject(i))?.let { tracks.add(it) }
            val next = relTracks.optString("next")
            // The check comes after a whole page is added, so the list can overshoot; take() below
            // trims it.
            if (next.isEmpty() || tracks.size >= SpotifyImporter.MAX_TRACKS) break
            // 后续分页直接返回 { data, next }
            relTracks = runCatching { api(withLang(next)) }.getOrNull()
        }
        return SpotifyImporter.SpotifyList(ref.type, ref.id, attrs.optString("name").ifEmpty { "Apple Music 歌单" }, tracks.take(SpotifyImporter.MAX_TRACKS), artwork(attrs, 600))
    }

    private fun track(o: JSONObject?): SpotifyImporter.SpotifyTrack? {
        val a = o?.optJSONObject("attributes") ?: return null
        if (a.optString("name").isEmpty()) return null
        // durationInMillis becomes seconds, e.g. 215000 gives 215.0; a missing value gives 0.0.
        return SpotifyImporter.SpotifyTrack(a.optString("name"), a.optString("artistName"), a.optLong("durationInMillis") / 1000.0)
    }

    /** Apple 的 artwork.url 是 {w}x{h} 模板,换成指定尺寸 URL */
    private fun artwork(attrs: JSONObject, size: Int): String? {
        val art = attrs.optJSONObject("artwork") ?: return null
        val url = art.optString("url").takeIf { it.isNotEmpty() } ?: return null
        // With size 600, a template ending "{w}x{h}bb.{f}" becomes "600x600bb.jpg".
        return url.replace("{w}", size.toString()).replace("{h}", size.toString()).replace("{f}", "jpg")
    }

    /** 拉歌单并逐首匹配 */
    suspend fun loadMatched(ref: Ref, onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }): SpotifyImporter.Result {
        // Errors from fetch propagate before any matching starts.
        val list = fetch(ref)
        return SpotifyImporter.matchList(list, onProgress, source = "Apple Music")
    }

    /** 输入链接 → 匹配结果(入口) */
    @Throws(Exception::class)
    suspend fun import(text: String, onProgress: (current: Int, total: Int) -> Unit = { _, _ -> }): SpotifyImporter.Result {
        val ref = parseLink(text) ?: throw Exception("没认出 Apple Music 歌单链接")
        return loadMatched(ref, onProgress)
    }

    /** 对一组歌名-歌手做匹配(热门排行用) */
    suspend fun matchChart(title: String, tracks: List<SpotifyImporter.SpotifyTrack>, onProgress: (Int, Int) -> Unit = { _, _ -> }): SpotifyImporter.Result =
        SpotifyImporter.matchList(SpotifyImporter.SpotifyList("chart", title, title, tracks), onProgress, source = "Apple Music")

    // ---------- 热门歌曲 ----------

    /** 拉热门歌曲 + 前 30 歌单榜(Apple Music) */
    suspend fun charts(storefront: String): Charts {
        // 热门歌曲(song charts)
        val j = api(withLang("/v1/catalog/$storefront/charts?types=songs&limit=100"))
        // Only the first songs chart in the results is used.
        val chart = j.optJSONObject("results")?.optJSONArray("songs")?.optJSONObject(0)
        val data = chart?.optJSONArray("data")
        val songs = ArrayList<SpotifyImporter.SpotifyTrack>()
        val covers = ArrayList<String?>()
        if (data != null) for (i in 0 until data.length()) {
            val o = data.optJSONObject(i)
            track(o)?.let {
                songs.add(it)
                // A cover is added only for songs that track() accepted, which keeps both lists
                // aligned.
                covers.add(artwork(o?.optJSONObject("attributes") ?: JSONObject(), 300))
            }
        }
        // 前 30 歌单榜(playlist charts),单独拉,失败不影响热门歌曲
        val pls = runCatching {
            // Any failure in this block gives an empty playlist list.
            val p = api(withLang("/v1/catalog/$storefront/charts?types=playlists&limit=30"))
            val arr = p.optJSONObject("results")?.optJSONArray("playlists")?.optJSONObject(0)?.optJSONArray("data")
            (0 until (arr?.length() ?: 0)).mapNotNull { i ->
                val o = arr?.optJSONObject(i) ?: return@mapNotNull null
                val a = o.optJSONObject("attributes") ?: return@mapNotNull null
                PlaylistCard(storefront, o.optString("id"), a.optString("name"), a.optString("curatorName"), artwork(a, 300))
            }
        }.getOrDefault(emptyList())
        // The title falls back to the default when the chart is missing or its name is empty.
        return Charts(chart?.optString("name")?.ifEmpty { "热门歌曲" } ?: "热门歌曲", songs, covers, pls)
    }
}
