/*
 * Imports a Spotify playlist or album and matches its tracks to songs from QQ Music and NetEase. A
 * share link is parsed into a type and an id. fetch reads the track list from JSON embedded in the
 * embed page, and for playlists it pages further tracks from a query endpoint when the page
 * carried a session token. matchList then matches up to four tracks at a time, publishes progress
 * through a shared state flow, and reuses a persisted map from track key to song that is saved
 * after each completed run.
 */
package com.beans.music.spotify

import android.icu.text.Transliterator
import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.model.Song
import java.net.URLEncoder
import java.text.Normalizer
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import org.json.JSONObject

/**
 * 导入 Spotify 歌单/专辑：解析分享链接 → 抓曲目列表 → 在 QQ 音乐/网易云里按
 * 歌名+歌手匹配。
 */
object SpotifyImporter {

    /**
     * durationSec is seconds derived from milliseconds, e.g. 215000 becomes 215.0; a missing
     * duration gives 0.0, which best treats as unknown.
     */
    data class SpotifyTrack(val title: String, val artists: String, val durationSec: Double)
    /**
     * type holds the captured "playlist" or "album" text from linkRegex, and coverURL stays null
     * when the embed entity has no cover sources.
     */
    data class SpotifyList(val type: String, val id: String, val name: String,
                           val tracks: List<SpotifyTrack>, val coverURL: String? = null)
    /**
     * matched is deduplicated by identityKey, so it can be shorter than tracks minus unmatched;
     * unmatched keeps the list's track order.
     */
    data class Result(val list: SpotifyList, val matched: List<Song>, val unmatched: List<SpotifyTrack>)

    /**
     * Accepts web links with an optional intl-xx segment as well as spotify: URIs; group 1 is the
     * type and group 2 an id of at least ten letters or digits, e.g. "spotify:album:ABCDEFGHIJ"
     * gives album and ABCDEFGHIJ.
     */
    private val linkRegex = Regex("""(?:open\.spotify\.com/(?:intl-[a-z]+/)?|spotify:)(playlist|album)[/:]([A-Za-z0-9]{10,})""")
    private const val PAGE_SIZE = 100  // 私有 API 每页条数
    /**
     * Paging starts at the embed page's track count, so this caps the combined offset rather than
     * only the paged tracks.
     */
    const val MAX_TRACKS = 500         // 单歌单分页读取上限
    const val EMBED_LIMIT = 100

    /**
     * find searches anywhere in the text, so a link inside longer share text still works; only the
     * first link is used, and null means none was found.
     */
    fun parseLink(text: String): Pair<String, String>? {
        val m = linkRegex.find(text) ?: return null
        return m.groupValues[1] to m.groupValues[2]
    }

    fun looksLikeSpotify(text: String?): Boolean = text != null && parseLink(text) != null

    /** 抓取整个列表（不匹配）。 */
    suspend fun fetch(type: String, id: String): SpotifyList = withContext(Dispatchers.IO) {
        // Runs on the IO dispatcher and requests the embed page with a desktop browser user agent.
        val resp = Http.get("https://open.spotify.com/embed/$type/$id", mapOf(
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"))
        // DOT_MATCHES_ALL lets the lazy group span line breaks up to the first closing script tag;
        // when there is no such block, the HTTP code is reported instead.
        val raw = Regex("""<script id="__NEXT_DATA__" type="application/json">(.+?)</script>""", RegexOption.DOT_MATCHES_ALL)
            .find(resp.text)?.groupValues?.get(1) ?: throw Exception("Spotify 返回 ${resp.code}")
        val state = JSONObject(raw).optJSONObject("props")?.optJSONObject("pageProps")?.optJSONObject("state")
        val entity = state?.optJSONObject("data")?.optJSONObject("entity") ?: throw Exception("Spotify 返回 ${resp.code}")
        val items = entity.optJSONArray("trackList")
        // Entries with a blank title are dropped, and the subtitle is taken as the whole artist
        // string.
        val tracks = (0 until (items?.length() ?: 0)).mapNotNull { i ->
            val item = items?.optJSONObject(i) ?: return@mapNotNull null
            val title = item.optString("title").trim()
            if (title.isEmpty()) null
            else SpotifyTrack(title, item.optString("subtitle").trim(), item.optLong("duration") / 1000.0)
        }.toMutableList()
        // 嵌入页之后的歌单曲目用私有 API 分页续拉
        val token = state?.optJSONObject("settings")?.optJSONObject("session")?.optString("accessToken").orEmpty()
        // Albums and token-less playlists keep only what the embed page listed; paging continues
        // from the embed count, so no track is requested twice.
        if (type == "playlist" && token.isNotEmpty()) tracks += morePlaylistTracks(id, token, tracks.size)
        // The first cover source's url is used, and any missing step gives null.
        val cover = entity.optJSONObject("coverArt")?.optJSONArray("sources")?.optJSONObject(0)?.optString("url")
        SpotifyList(type, id, entity.optString("name"), tracks, cover)
    }

    /**
     * 用私有 API 分页续拉嵌入页之后的歌单曲目，从 [start]（已有）起。
     * 取不到内容（返回 null）时重新扒一次最新 hash 再试；401/403/429 原样抛上去。
     */
    private suspend fun morePlaylistTracks(id: String, token: String, start: Int): List<SpotifyTrack> {
        val out = mutableListOf<SpotifyTrack>()
        var offset = start
        // A hash refreshed by an earlier call is read from Prefs before the built-in default is
        // used.
        var hash = Prefs.string(QUERY_HASH_KEY) ?: DEFAULT_QUERY_HASH
        // Limits hash refreshing to once per call, so a persistently empty endpoint cannot loop
        // forever.
        var refreshedHash = false
        while (offset < MAX_TRACKS) {
            // Clamps the last page to the cap, e.g. offset 450 asks for 50 and offset 100 asks for
            // 100.
            val want = minOf(PAGE_SIZE, MAX_TRACKS - offset)
            val page = playlistPage(id, token, hash, offset, want)
            // A null page means content was missing without an auth or rate-limit code. On the
            // first null, a fresh hash is fetched, stored, and the same offset retried; a second
            // null or a failed refresh ends paging with what was collected.
            if (page == null) {                       // hash 失效 → 刷新一次重试
                if (refreshedHash) break
                refreshedHash = true
                hash = currentQueryHash() ?: break
                Prefs.putString(QUERY_HASH_KEY, hash)
                continue
            }
            out += page.tracks
            // Advances by the raw item count, which includes items that were dropped during
            // parsing, so offsets stay aligned with the server's list.
            offset += page.count
            // An empty page or reaching the reported total ends the loop, even when the cap is not
            // reached.
            if (page.count == 0 || offset >= page.total) break
        }
        BeansLogger.log("Spotify 歌单：嵌入页给了前 $start 首，又分页读到 ${out.size} 首", LogLevel.DEBUG)
        return out
    }

    private const val QUERY_HASH_KEY = "beans.spotify.playlistQueryHash"
    // 内置的默认查询 hash，本地没存过时用。
    private const val DEFAULT_QUERY_HASH = "21ea11a6ac75a5f3e01fd365d29c18e0a4a8b7dc09f89bbb5d73910190c6acaf"

    /**
     * count is the number of items in the response, not tracks.size, because unparseable items are
     * skipped.
     */
    private class Page(val tracks: List<SpotifyTrack>, val count: Int, val total: Int)

    /** 取一页。Spotify 返回 401/403/429 时抛异常；其他取不到内容时返回 null 让上层刷新 hash。 */
    private suspend fun playlistPage(id: String, token: String, hash: String, offset: Int, limit: Int): Page? {
        /**
         * The query is sent as a persisted query: the server identifies it by the hash in
         * extensions, and only the variables vary per page.
         */
        val vars = JSONObject().put("uri", "spotify:playlist:$id").put("offset", offset).put("limit", limit)
        val exts = JSONObject().put("persistedQuery", JSONObject().put("version", 1).put("sha256Hash", hash))
        val url = "https://api-partner.spotify.com/pathfinder/v1/query" +
            "?operationName=fetchPlaylistContents" +
            "&variables=${URLEncoder.encode(vars.toString(), "UTF-8")}" +
            "&extensions=${URLEncoder.encode(exts.toString(), "UTF-8")}"
        val resp = Http.get(url, mapOf(
            "Authorization" to "Bearer $token",
            "App-Platform" to "WebPlayer",
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8"))
        /**
         * A body that is not JSON yields null here and is handled like missing content.
         */
        val root = runCatching { JSONObject(resp.text) }.getOrNull()
        val content = root?.optJSONObject("data")?.optJSONObject("playlistV2")?.optJSONObject("content")
            ?: if (resp.code == 401 || resp.code == 403 || resp.code == 429) throw Exception("Spotify 返回 ${resp.code}") else return null
        val items = content.optJSONArray("items")
        val count = items?.length() ?: 0
        val tracks = (0 until count).mapNotNull { i ->
            val data = items?.optJSONObject(i)?.optJSONObject("itemV2")?.optJSONObject("data") ?: return@mapNotNull null
            val title = data.optString("name").trim()
            if (title.isEmpty()) return@mapNotNull null
            val arts = data.optJSONObject("artists")?.optJSONArray("items")
            // Artist profile names are trimmed, blanks are dropped, and the rest are joined with
            // ", " to match the embed page's subtitle style.
            val artistStr = (0 until (arts?.length() ?: 0)).mapNotNull { j ->
                arts?.optJSONObject(j)?.optJSONObject("profile")?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }
            }.joinToString(", ")
            val ms = data.optJSONObject("trackDuration")?.optLong("totalMilliseconds") ?: 0L
            SpotifyTrack(title, artistStr, ms / 1000.0)
        }
        /**
         * When totalCount is absent it defaults to offset+count, which makes the caller stop after
         * this page.
         */
        return Page(tracks, count, content.optInt("totalCount", offset + count))
    }

    /** 从 Spotify Web Player 实时扒 fetchPlaylistContents 的查询 hash（内置的失效时用）。 */
    private suspend fun currentQueryHash(): String? {
        // Loads the web player home page, finds its bundle script, downloads it and extracts the
        // 64-hex hash next to the operation name; any network error or missing match gives null,
        // which the log reports.
        val ua = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Safari/537.36"
        val hash = runCatching {
            val html = Http.get("https://open.spotify.com/", mapOf("User-Agent" to ua)).text
            val js = Regex("""https://open\.spotifycdn\.com/cdn/build/web-player/web-player\.[0-9a-f]+\.js""")
                .find(html)?.value ?: return@runCatching null
            Http.get(js, mapOf("User-Agent" to ua)).text
                .let { Regex("\"fetchPlaylistContents\",\"query\",\"([0-9a-f]{64})\"").find(it)?.groupValues?.get(1) }
        }.getOrNull()
        BeansLogger.log("Spotify 歌单查询编号已更新：" + (if (hash != null) "找到" else "没找到"), LogLevel.INFO)
        return hash
    }

    // ---- 匹配进度 / 离线缓存 ----
    // 进度用 (done,total)，不在匹配时为 null。
    val progress = MutableStateFlow<Pair<Int, Int>?>(null)
    val listCache = ConcurrentHashMap<String, SpotifyList>()

    // Spotify 曲目 → 已匹配好的歌（跨列表复用）。持久化。
    private val matchCache: MutableMap<String, Song> by lazy {
        // Kept in insertion order, so the newest matches are the ones saved.
        Collections.synchronizedMap(LinkedHashMap(
            Prefs.string(MATCH_CACHE_KEY)?.let {
                // Stored JSON that fails to decode yields an empty cache instead of an error.
                runCatching { Prefs.json.decodeFromString<Map<String, Song>>(it) }.getOrNull()
            } ?: emptyMap()))
    }

    /**
     * When the ICU transform is unavailable this is null, and toSimplified returns its input
     * unchanged.
     */
    private val transliterator = runCatching { Transliterator.getInstance("Traditional-Simplified") }.getOrNull()
    /**
     * Access is synchronized because matchTrack runs on several IO threads and this single
     * instance is shared.
     */
    private fun toSimplified(s: String): String = transliterator?.let { synchronized(it) { it.transliterate(s) } } ?: s
    private const val MATCH_CACHE_KEY = "beans.spotify.matchCache.v1"
    /**
     * The duration is truncated to whole seconds, e.g. 215.9 gives "Title|A, B|215"; tracks that
     * agree on all three parts share one cached song.
     */
    private fun cacheKey(t: SpotifyTrack) = "${t.title}|${t.artists}|${t.durationSec.toInt()}"
    private fun saveMatchCache() {
        // 最多存 3000 条
        val trimmed = synchronized(matchCache) { matchCache.entries.toList() }.takeLast(3000).associate { it.key to it.value }
        Prefs.putString(MATCH_CACHE_KEY, Prefs.json.encodeToString<Map<String, Song>>(trimmed))
    }

    /** 抓取 + 并发匹配，增量回调 (done,total)。 */
    suspend fun loadMatched(type: String, id: String,
                            onProgress: (Int, Int) -> Unit = { _, _ -> }): Result =
        matchList(fetch(type, id), onProgress)

    /** 一步导入。 */
    suspend fun import(text: String,
                       onProgress: (Int, Int) -> Unit = { _, _ -> }): Result {
        // Text without a recognisable playlist or album link fails before any network call.
        val (type, id) = parseLink(text) ?: throw Exception("没认出 Spotify 歌单链接")
        return matchList(fetch(type, id), onProgress)
    }

    /**
     * 把已拿到的列表并发匹配到各音源的歌 → [Result]。已匹配过的直接取 matchCache，不重搜。
     */
    suspend fun matchList(list: SpotifyList, onProgress: (Int, Int) -> Unit,
                          source: String = "Spotify"): Result {
        val tracks = list.tracks
        // An empty list throws before any progress is published.
        if (tracks.isEmpty()) throw Exception("这个歌单是空的")

        val done = AtomicInteger(0)
        // Four permits mean at most four tracks are searched at once, whatever matchListFound
        // launches.
        val gate = Semaphore(4)   // 限并发 4
        // Progress ends with the matching, also when it is cancelled or a callback throws.
        val matchedOrNull = try { matchListFound(list, gate, done, onProgress) } finally { progress.value = null }
        // Runs only when matching returns normally, and saves even when every hit came from the
        // cache.
        saveMatchCache()

        // Two Spotify tracks matching the same song appear once here, while neither counts as
        // unmatched.
        val matched = matchedOrNull.filterNotNull().distinctBy { it.identityKey }
        val unmatched = tracks.filterIndexed { i, _ -> matchedOrNull[i] == null }
        BeansLogger.log("$source 导入「${list.name}」：${tracks.size} 首，匹配 ${matched.size}，未找到 ${unmatched.size}", LogLevel.INFO)
        if (unmatched.isNotEmpty()) BeansLogger.log("$source 未匹配：" + unmatched.joinToString("；") { "${it.title} - ${it.artists}" }, LogLevel.DEBUG)
        return Result(list, matched, unmatched)
    }

    /** 匹配一首（限并发），计入进度。 */
    internal suspend fun matchTrack(gate: Semaphore, track: SpotifyTrack, done: AtomicInteger, list: SpotifyList,
                                    onProgress: (Int, Int) -> Unit): Song? = withContext(Dispatchers.IO) {
        // The cache lookup and search happen inside the permit, and cached hits still advance the
        // counter.
        gate.withPermit {
            val key = cacheKey(track)
            // Misses are not cached, so unmatched tracks are searched again on the next run.
            val r = matchCache[key] ?: match(track)?.also { matchCache[key] = it }
            val d = done.incrementAndGet()
            // The shared flow is updated before the callback, so observers see the same counts.
            progress.value = d to list.tracks.size
            onProgress(d, list.tracks.size)
            r
        }
    }

    /** 繁→简后依次在 QQ 音乐、网易云按「歌名 首位歌手」搜，最后只用歌名再搜 QQ 音乐（不要求歌手命中）。 */
    private suspend fun match(raw: SpotifyTrack): Song? {
        // Both this track and each candidate are simplified, so traditional and simplified
        // spellings compare equal.
        val t = raw.copy(title = toSimplified(raw.title), artists = toSimplified(raw.artists))
        // Only the first artist goes into the query, e.g. "Title A" for artists "A, B".
        val first = t.artists.split(",").firstOrNull()?.trim().orEmpty()
        val q = "${cleanTitle(t.title)} $first"
        // Search failures count as empty results, and each stage returns as soon as best accepts a
        // candidate.
        best(t, runCatching { QQMusicApi.searchSongs(q, 10) }.getOrDefault(emptyList()))?.let { return it }
        best(t, runCatching { NetEaseApi.search(q, 10) }.getOrDefault(emptyList()))?.let { return it }
        // The title-only fallback drops the artist requirement but demands an exact title and a
        // duration within 3s.
        best(t, runCatching { QQMusicApi.searchSongs(cleanTitle(t.title), 10) }.getOrDefault(emptyList()), requireArtist = false)?.let { return it }
        return null
    }

    /**
     * 标题精确 +3 / 前缀 +2，歌手命中 +3，时长 ≤3s +2 / ≤10s +1 / >30s -3，版本标签不同 -3，多出括注 -1；
     * 总分 ≥ 4 取最高。requireArtist 时须歌手命中或时长 ≤3s，否则须时长 ≤3s 且标题精确。
     */
    private fun best(t: SpotifyTrack, candidates: List<Song>, requireArtist: Boolean = true): Song? {
        // Title, artists and variant tags of the wanted track are computed once and reused for
        // every candidate.
        val wantTitle = norm(cleanTitle(t.title))
        val wantArtists = splitArtists(t.artists)
        val wantVariant = variantTags(t.title)
        return candidates.mapNotNull { c ->
            val title = norm(cleanTitle(toSimplified(c.name)))
            val titleScore = when {
                title == wantTitle -> 3
                title.isNotEmpty() && wantTitle.isNotEmpty() &&
                    (title.startsWith(wantTitle) || wantTitle.startsWith(title)) -> 2
                else -> 0
            }
            if (titleScore == 0) return@mapNotNull null   // 标题对不上直接弃
            val cArtists = splitArtists(toSimplified(c.artists))
            // Artists match on equality or substring in either direction after normalisation, e.g.
            // "jay" matches "jaychou".
            val artistScore = if (cArtists.any { a -> wantArtists.any { it == a || it.contains(a) || a.contains(it) } }) 3 else 0
            // 99.0 marks an unknown duration on either side, which scores 0 instead of the -3
            // penalty.
            val diff = if (c.duration > 0 && t.durationSec > 0) kotlin.math.abs(c.duration - t.durationSec) else 99.0
            val durScore = when { diff <= 3 -> 2; diff <= 10 -> 1; diff > 30 && diff < 99 -> -3; else -> 0 }
            val variantScore = if (variantTags(c.name) == wantVariant) 0 else -3
            val editPenalty = if (bracketRegex.containsMatchIn(c.name) && !bracketRegex.containsMatchIn(t.title) && !c.name.contains("Explicit", true)) -1 else 0
            // Example: exact title 3 plus duration within 3s 2 passes without an artist at 5, but
            // a prefix title 2 plus duration 2 with a bracket penalty -1 gives 3, which the
            // threshold rejects.
            val ok = if (requireArtist) artistScore == 3 || durScore == 2 else durScore == 2 && titleScore == 3
            // Ties keep the earlier candidate, because maxByOrNull returns the first maximum.
            if (!ok) null else c to titleScore + artistScore + durScore + variantScore + editPenalty
        }.filter { it.second >= 4 }.maxByOrNull { it.second }?.first
    }

    /**
     * Matches half-width and full-width brackets lazily, so each bracketed part is removed
     * separately.
     */
    private val bracketRegex = Regex("[(\\[（【].*?[)\\]）】]")
    private val dashSuffixRegex = Regex("\\s+-\\s+.*$")
    /**
     * Falls back to the trimmed original when removal leaves nothing, e.g. "(Intro)" stays
     * "(Intro)".
     */
    private fun cleanTitle(s: String): String =
        s.replace(bracketRegex, " ").replace(dashSuffixRegex, "").trim().ifEmpty { s.trim() }

    private fun norm(s: String): String {
        // NFKC folds full-width forms to ASCII before lowercasing, and the extra CJK marks are
        // listed because \p{Punct} covers only ASCII, e.g. "Ｈｅｌｌｏ, World!" becomes "helloworld".
        val n = Normalizer.normalize(s, Normalizer.Form.NFKC).lowercase()
        return n.replace(Regex("[\\s\\p{Punct}·・’'“”‘、，。！？：；]+"), "")
    }
    /**
     * Example: "A feat. B & C" splits into "a", "b", "c"; pieces that normalise to empty are
     * dropped.
     */
    private fun splitArtists(s: String): List<String> =
        s.split(Regex("\\s*(?:,|/|&|、|，|;|\\bfeat\\.?|\\bft\\.?|\\band\\b|\\bwith\\b|和|与)\\s*", RegexOption.IGNORE_CASE))
            .map { norm(it) }.filter { it.isNotEmpty() }
    /**
     * Tags are compared as whole sets, so "Song (Live)" against "Song" gives {live} against {} and
     * costs 3 points.
     */
    private fun variantTags(s: String): Set<String> {
        val l = s.lowercase(); val out = mutableSetOf<String>()
        if (l.contains("live") || l.contains("现场") || l.contains("現場") || l.contains("演唱会") ||
            l.contains("演唱會") || l.contains("晚会") || l.contains("晚會") || l.contains("concert") || l.contains("巡演")) out += "live"
        if (l.contains("remix") || l.contains("混音")) out += "remix"
        if (l.contains("instrumental") || l.contains("伴奏") || l.contains("inst.")) out += "inst"
        if (l.contains("acoustic") || l.contains("不插电")) out += "acoustic"
        return out
    }
}
