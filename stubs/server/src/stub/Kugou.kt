// STAND-IN (not part of the app) for Kugou; what it answers is said on registerKugou below.
package stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.Base64

/**
 * STAND-IN for Kugou (mobilecdn / trackercdn / lyrics .kugou.com): search, singer, playlist, rank,
 * everyday and FM lists, play URLs per quality hash (none for VIP songs: unpaid), lyrics by hash.
 */
fun registerKugou(s: StubServer) {
    val fmCursor = HashMap<String, Int>()
    StubState.kept("kugou.fm") { fmCursor }?.let(fmCursor::putAll)
    // 各音质的 hash 由标准 hash 算出
    fun qh(h: String, q: String) = q + h.drop(q.length)
    fun song(o: JSONObject, sort: Int? = null): JSONObject {
        val h = o.getString("kugouHash")
        val al = Catalog.albums.first { it.getString("name") == o.getString("album") }.getString("key")
        return JSONObject().put("hash", h).put("320hash", qh(h, "320")).put("sqhash", qh(h, "5Q"))
            .put("songname", o.getString("name")).put("singername", Catalog.artistNames(o).joinToString("、"))
            .put("album_name", o.getString("album")).put("album_id", o.getString("kugouAlbumId"))
            .put("album_audio_id", o.getString("kugouAlbumAudioId")).put("duration", o.getInt("duration"))
            .put("img", s.imageUrl("kg-$al-{size}")).put("privilege", if (o.getBoolean("vip")) 10 else 8).put("sort", sort)
    }
    fun info(list: List<Any>) = json(JSONObject().put("status", 1).put("data", JSONObject().put("total", list.size).put("info", JSONArray(list))))
    fun keys(p: JSONObject) = p.getJSONArray("songs").let { a -> (0 until a.length()).mapNotNull { Catalog.song(a.getString(it)) } }

    s.host("mobilecdn.kugou.com") { r ->
        val page = r.param("page")?.toInt() ?: 1
        val size = r.param("pagesize")?.toInt() ?: 30
        val user = r.cookies["userid"].orEmpty()
        when (r.path) {
            "/api/v3/search/song" -> info(Catalog.page(Catalog.search(r.param("keyword").orEmpty()), page, size).map { song(it) })
            "/api/v3/singer/song" -> {
                val name = Catalog.artists.firstOrNull { it.getString("kugouId") == r.param("singerid") }?.getString("name")
                info(Catalog.page(Catalog.songs.filter { name in Catalog.artistNames(it) }, page, size).map { song(it) })
            }
            "/api/v3/special/song" -> info(Catalog.playlists.filter { it.getLong("id").toString() == r.param("specialid") }
                .flatMap { keys(it) }.mapIndexed { i, o -> song(o, i + 1) })
            "/api/v3/rank/song" -> info(Catalog.toplists.filter { it.getLong("id").toString() == r.param("rankid") }
                .flatMap { keys(it) }.take(size).map { song(it) })
            "/api/v3/rank/list" -> info(Catalog.toplists.map {
                // update_frequency is the same fixed text for every rank here, whereas Kugou gives
                // each rank its own schedule.
                JSONObject().put("rankid", it.getLong("id")).put("rankname", it.getString("name"))
                    .put("imgurl", s.imageUrl("kg-rank-${it.getLong("id")}-{size}")).put("update_frequency", "每周更新")
            })
            "/api/v3/category/special" -> info(Catalog.page(Catalog.playlists, page, size).map {
                JSONObject().put("specialid", it.getLong("id")).put("specialname", it.getString("name"))
                    .put("imgurl", s.imageUrl("kg-pl-${it.getLong("id")}-{size}")).put("songcount", it.getJSONArray("songs").length())
                    .put("nickname", it.optString("creator"))
            })
            "/api/v3/everyday/recommend" -> {
                val all = Catalog.songs
                val by = (user.hashCode().toLong() + LocalDate.now().toEpochDay()).mod(all.size)
                info((all.drop(by) + all.take(by)).take(size).map { song(it) })
            }
            "/api/v3/personal/fm" -> {
                val all = Catalog.songs
                val n = minOf(size, all.size)
                val start = synchronized(fmCursor) { fmCursor.getOrDefault(user, 0).also { fmCursor[user] = (it + n) % all.size } }
                info((all.drop(start) + all.take(start)).take(n).map { song(it) })
            }
            else -> null
        }
    }

    s.host("trackercdn.kugou.com") { r ->
        val h = r.param("hash").orEmpty()
        // All quality hashes of a song resolve to the same tone file; only bitRate differs. On
        // Kugou, each quality hash names its own encoded file.
        val o = Catalog.songs.firstOrNull { o -> o.getString("kugouHash").let { h == it || h == qh(it, "320") || h == qh(it, "5Q") } }
        when {
            o == null -> json(JSONObject().put("status", 0).put("error", "hash 不存在"))
            o.getBoolean("vip") -> json(JSONObject().put("status", 2).put("error", "需要购买"))
            else -> json(JSONObject().put("status", 1).put("url", JSONArray().put(s.audioUrl(o.getString("key"))))
                .put("bitRate", if (h.startsWith("5Q")) 900 else if (h.startsWith("320")) 320 else 128))
        }
    }

    s.host("lyrics.kugou.com") { r ->
        when (r.path) {
            "/search" -> {
                val o = Catalog.songs.firstOrNull { it.getString("kugouHash") == r.param("hash") && it.optString("lrc").isNotEmpty() }
                json(JSONObject().put("status", 200).put("candidates", JSONArray(listOfNotNull(o?.let {
                    JSONObject().put("id", it.getString("key")).put("accesskey", it.getString("kugouHash").reversed())
                }))))
            }
            "/download" -> {
                val o = Catalog.song(r.param("id").orEmpty())?.takeIf { it.getString("kugouHash").reversed() == r.param("accesskey") }
                    ?: return@host json(JSONObject().put("status", 404).put("info", "no lyric"))
                json(JSONObject().put("status", 200).put("fmt", "lrc")
                    .put("content", Base64.getEncoder().encodeToString(o.getString("lrc").toByteArray())))
            }
            else -> null
        }
    }
}
