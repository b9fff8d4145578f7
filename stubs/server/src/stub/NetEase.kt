// STAND-IN (not part of the app) for NetEase Cloud Music; what it answers is said on registerNetEase below.
package stub

import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate

/**
 * STAND-IN for NetEase Cloud Music (music.163.com): search, song URLs per level (trial clips for
 * free-trial songs, none for other VIP songs unless the account is a member), lyrics, albums,
 * artists, playlists, top lists, and for the MUSIC_U cookie of a `neteaseUsers` entry the account,
 * its playlists, daily picks, recommended playlists and personal FM.
 */
fun registerNetEase(s: StubServer) {
    val fmCursor = HashMap<Long, Int>()
    // Each logged-in user's liked songs (catalogue keys), newest first: the playlist uid * 10.
    val liked = HashMap<Long, MutableList<String>>()
    StubState.kept("netease.fm") { fmCursor }?.let(fmCursor::putAll)
    StubState.kept("netease.liked") { liked }?.let(liked::putAll)
    fun list(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { a!!.getJSONObject(it) }
    fun song(o: JSONObject): JSONObject {
        val al = Catalog.albums.first { it.getString("name") == o.getString("album") }
        return JSONObject().put("id", o.getLong("neteaseId")).put("name", o.getString("name"))
            .put("ar", JSONArray(Catalog.artistNames(o).map { n ->
                JSONObject().put("id", Catalog.artists.firstOrNull { it.getString("name") == n }?.optLong("neteaseId")).put("name", n)
            }))
            .put("al", JSONObject().put("id", al.getLong("neteaseId")).put("name", al.getString("name")).put("picUrl", s.imageUrl("ne-${al.getString("key")}")))
            .put("dt", o.getInt("duration") * 1000).put("fee", if (o.getBoolean("vip")) 1 else 8)
    }
    fun songs(keys: JSONArray) = JSONArray((0 until keys.length()).mapNotNull { Catalog.song(keys.getString(it)) }.map(::song))
    fun playlist(p: JSONObject) = JSONObject().put("id", p.getLong("id")).put("name", p.getString("name"))
        .put("coverImgUrl", s.imageUrl("ne-pl-${p.getLong("id")}")).put("picUrl", s.imageUrl("ne-pl-${p.getLong("id")}"))
        .put("trackCount", p.getJSONArray("songs").length()).put("specialType", p.optInt("specialType")).put("creator", JSONObject().put("nickname", p.optString("creator")))
    fun ok(k: String, v: Any?) = json(JSONObject().put("code", 200).put(k, v ?: JSONObject.NULL))
    fun fail(code: Int, msg: String) = json(JSONObject().put("code", code).put("message", msg))
    fun <T> rotate(l: List<T>, by: Long) = if (l.isEmpty()) l else l.indices.map { l[((it + by) % l.size).toInt()] }

    s.host("music.163.com") { r ->
        val user = list(Catalog.root.optJSONArray("neteaseUsers")).firstOrNull { it.getString("musicU") == r.cookies["MUSIC_U"] }
        val uid = user?.getLong("uid")
        val day = LocalDate.now().toEpochDay()
        when {
            // The type parameter is ignored, so every search returns songs. On NetEase, type
            // selects albums, artists or playlists instead.
            r.path == "/api/search/get/web" -> {
                val hits = Catalog.search(r.param("s").orEmpty())
                val off = r.param("offset")?.toInt() ?: 0
                ok("result", JSONObject().put("songCount", hits.size)
                    .put("songs", JSONArray(hits.drop(off).take(r.param("limit")?.toInt() ?: 30).map(::song))))
            }
            r.path == "/api/song/enhance/player/url/v1" -> {
                val member = (user?.optInt("vipType") ?: 0) > 0
                val level = r.param("level") ?: "standard"
                val br = mapOf("standard" to 128000, "higher" to 192000, "exhigh" to 320000, "lossless" to 999000, "hires" to 1999000)[level] ?: 128000
                ok("data", JSONArray(JSONArray(r.param("ids")).let { ids -> (0 until ids.length()).map { ids.getLong(it) } }.map { id ->
                    val o = Catalog.songs.firstOrNull { it.getLong("neteaseId") == id }
                    val full = o != null && (!o.getBoolean("vip") || member)
                    val trial = o != null && !full && o.getBoolean("freeTrial")
                    JSONObject().put("id", id).put("code", if (full || trial) 200 else 404).put("level", level).put("br", br)
                        .put("url", if (full || trial) s.audioUrl(o!!.getString("key")) else JSONObject.NULL)
                        .put("freeTrialInfo", if (trial) JSONObject().put("start", 0).put("end", 30) else JSONObject.NULL)
                }))
            }
            r.path == "/api/song/lyric" -> {
                val o = Catalog.songs.firstOrNull { it.getLong("neteaseId") == r.param("id")?.toLong() } ?: return@host fail(404, "歌曲不存在")
                json(JSONObject().put("code", 200).put("lrc", JSONObject().put("lyric", o.optString("lrc")))
                    .put("tlyric", JSONObject().put("lyric", o.optString("tlrc"))))
            }
            r.path.startsWith("/api/v1/album/") -> {
                val al = Catalog.albums.firstOrNull { it.getLong("neteaseId").toString() == r.path.substringAfterLast('/') }
                    ?: return@host fail(404, "专辑不存在")
                json(JSONObject().put("code", 200).put("album", JSONObject().put("id", al.getLong("neteaseId")).put("name", al.getString("name")))
                    .put("songs", songs(al.getJSONArray("songs"))))
            }
            r.path == "/api/artist/top/song" -> {
                // This returns every catalogue song credited to the artist, in catalogue order.
                // NetEase's top songs are ranked by popularity instead.
                val a = Catalog.artists.firstOrNull { it.getLong("neteaseId") == r.param("id")?.toLong() } ?: return@host fail(404, "歌手不存在")
                ok("songs", JSONArray(Catalog.songs.filter { a.getString("name") in Catalog.artistNames(it) }.map(::song)))
            }
            r.path == "/api/v6/playlist/detail" -> {
                val likedOf = r.param("id")?.toLong()?.takeIf { it % 10 == 0L }?.let { liked[it / 10] }
                val p = likedOf?.let { JSONObject().put("id", r.param("id")!!.toLong()).put("name", "我喜欢的音乐").put("songs", JSONArray(it)) }
                    ?: (Catalog.playlists + Catalog.toplists).firstOrNull { it.getLong("id") == r.param("id")?.toLong() }
                    ?: return@host fail(404, "歌单不存在")
                ok("playlist", playlist(p).put("tracks", songs(p.getJSONArray("songs"))))
            }
            // updateFrequency is the same fixed text for every list here, whereas NetEase gives
            // each list its own schedule.
            r.path == "/api/toplist/detail" -> ok("list", JSONArray(Catalog.toplists.map { playlist(it).put("updateFrequency", "每天更新") }))
            r.path == "/api/personalized/playlist" ->
                ok("result", JSONArray(Catalog.playlists.take(r.param("limit")?.toInt() ?: 30).map(::playlist)))
            r.path == "/api/nuser/account/get" -> ok("profile", user?.let {
                JSONObject().put("userId", uid).put("nickname", it.getString("nickname")).put("vipType", it.optInt("vipType"))
                    .put("avatarUrl", s.imageUrl("ne-user-$uid"))
            })
            r.path == "/api/user/playlist" -> {
                val owner = list(Catalog.root.optJSONArray("neteaseUsers")).firstOrNull { it.getLong("uid") == r.param("uid")?.toLong() }
                    ?: return@host ok("playlist", JSONArray())
                val nick = owner.getString("nickname")
                val likedList = JSONObject().put("id", owner.getLong("uid") * 10).put("name", "我喜欢的音乐").put("specialType", 5)
                    .put("creator", nick).put("songs", JSONArray(liked[owner.getLong("uid")].orEmpty()))
                ok("playlist", JSONArray((listOf(likedList) + Catalog.playlists.filter { it.optString("creator") == nick }).map(::playlist)))
            }
            uid == null -> fail(301, "需要登录")
            r.path == "/api/radio/like" -> {
                val key = Catalog.songs.firstOrNull { it.getLong("neteaseId") == r.param("trackId")?.toLong() }?.getString("key")
                    ?: return@host fail(404, "歌曲不存在")
                synchronized(liked) {
                    val l = liked.getOrPut(uid) { mutableListOf() }
                    l.remove(key)
                    if (r.param("like") == "true") l.add(0, key)
                }
                ok("playlistId", uid * 10)
            }
            r.path == "/api/v3/discovery/recommend/songs" ->
                ok("data", JSONObject().put("dailySongs", JSONArray(rotate(Catalog.songs, uid + day).take(10).map(::song))))
            r.path == "/api/v1/discovery/recommend/resource" ->
                ok("recommend", JSONArray(rotate(Catalog.playlists, uid + day).map(::playlist)))
            r.path == "/api/v1/radio/get" -> {
                val all = Catalog.songs
                val n = minOf(r.param("limit")?.toInt() ?: 3, all.size)
                val start = synchronized(fmCursor) { fmCursor.getOrDefault(uid, 0).also { fmCursor[uid] = (it + n) % all.size } }
                ok("data", JSONArray(rotate(all, start.toLong()).take(n).map(::song)))
            }
            else -> null
        }
    }
}
