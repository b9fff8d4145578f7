/*
 * STAND-IN for QQ Music (not part of the app): answers what the app asks of c.y.qq.com,
 * u.y.qq.com (musicu), y.qq.com, the QR login hosts (ssl.ptlogin2.qq.com, ptlogin2.graph.qq.com,
 * graph.qq.com) and y.gtimg.cn (images), computed from catalog.json and its state (QR codes,
 * logins, likes, own playlists; kept as State.kt says). Nobody is a paying member: VIP songs and
 * the lossless brs give no URL. Audio comes from this server's /media/audio/.
 * Stand-in actions (what a phone or time would do):
 *   <stub>/ssl.ptlogin2.qq.com/stub/scan?uin=10001&nick=豆豆[&qrsig=…][&step=scan|confirm|refuse]
 *   <stub>/u.y.qq.com/stub/expire?uin=10001   (that account's music keys expire; refresh keys stay)
 */
package stub

import kotlinx.serialization.Serializable
import mockwebserver3.MockResponse
import org.json.JSONArray
import org.json.JSONObject
import java.time.LocalDate
import java.util.UUID

@Serializable
private class Qr(var state: String = "66", var uin: Long = 0, var nick: String = "", val born: Long = System.currentTimeMillis())
@Serializable
private class Session(val uin: Long, var expired: Boolean = false)

@Serializable
private class QQData {
    val qrs = LinkedHashMap<String, Qr>()
    val sigs = HashMap<String, Long>()       // ptsigx → uin
    val pskeys = HashMap<String, Long>()     // p_skey → uin
    val codes = HashMap<String, Long>()      // OAuth code → uin
    val keys = HashMap<String, Session>()    // musickey → login
    val refresh = HashMap<String, Long>()    // refresh_key → uin
    val nicks = HashMap<Long, String>()
    val likes = HashMap<Long, MutableList<String>>()            // uin → song keys of 我喜欢
    val dirs = HashMap<Long, MutableMap<Long, String>>()        // uin → dirid → name
    val searched = HashMap<String, Int>()
}

private var QQState = QQData()

private const val DAILY_BASE = 9_000_000_000L
private const val QR_LIFE_MS = 120_000L

private fun token() = UUID.randomUUID().toString().replace("-", "")
private fun hash(s: String, start: Long): Long { var h = start; for (c in s) h += (h shl 5) + c.code; return h and 0x7fffffffL }
private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("data", data)
private fun fail(code: Int) = JSONObject().put("code", code)
private fun arr(items: List<Any>) = JSONArray(items)
private fun MockResponse.withCookies(vararg c: String) = newBuilder().apply { c.forEach { addHeader("Set-Cookie", "$it; Path=/") } }.build()
private fun redirect(to: String) = MockResponse.Builder().code(302).setHeader("Location", to).build()

private fun songByMid(mid: String?) = Catalog.songs.firstOrNull { it.optString("qqMid") == mid }
private fun songById(id: Long) = Catalog.songs.firstOrNull { it.optLong("qqId") == id }
private fun albumOf(s: JSONObject) = Catalog.albums.firstOrNull { a -> a.getJSONArray("songs").toList().contains(s.getString("key")) }
private fun artistMid(name: String) = Catalog.artists.firstOrNull { it.getString("name") == name }?.optString("qqMid").orEmpty()
private fun img(name: String) = "http://y.gtimg.cn/music/photo_new/$name.jpg"
private fun keyed(keys: List<Any?>) = keys.mapNotNull { k -> Catalog.song(k.toString()) }
private fun matches(text: String, q: String) = q.isNotBlank() && (text.contains(q.trim(), true) || q.contains(text, true))
/** Songs in a stable order of their own for [seed] (daily mix, radar, radio). */
private fun mixed(seed: String) = Catalog.songs.sortedBy { hash("$seed-${it.getString("key")}", 0L) }

/** One song as the service sends it: musicu's track or, [old], the older cgi's song. */
private fun track(s: JSONObject, old: Boolean = false): JSONObject {
    val singers = arr(Catalog.artistNames(s).map { JSONObject().put("name", it).put("mid", artistMid(it)) })
    val albumMid = albumOf(s)?.optString("qqMid").orEmpty()
    val vip = if (s.optBoolean("vip")) 1 else 0
    val o = JSONObject().put("singer", singers).put("interval", s.optInt("duration"))
    return if (old) o.put("songid", s.getLong("qqId")).put("songmid", s.getString("qqMid")).put("songname", s.getString("name"))
        .put("albummid", albumMid).put("albumname", s.getString("album")).put("strMediaMid", s.optString("qqMediaMid"))
        .put("pay", JSONObject().put("payplay", vip))
    else o.put("id", s.getLong("qqId")).put("mid", s.getString("qqMid")).put("name", s.getString("name")).put("title", s.getString("name"))
        .put("album", JSONObject().put("mid", albumMid).put("name", s.getString("album")))
        .put("file", JSONObject().put("media_mid", s.optString("qqMediaMid"))).put("pay", JSONObject().put("pay_play", vip))
}

private fun albumItem(a: JSONObject) = JSONObject().put("albumID", a.optLong("neteaseId")).put("albumMID", a.getString("qqMid"))
    .put("albumName", a.getString("name")).put("singerName", a.getString("artist")).put("song_count", a.getJSONArray("songs").length())

private fun artistHits(q: String) = Catalog.artists.filter { matches(it.getString("name"), q) }
private fun albumHits(q: String) = Catalog.albums.filter { matches(it.getString("name"), q) || matches(it.getString("artist"), q) }

/** The music key a request carries (cookie, else comm.authst) and its login, if any. */
private fun presentedKey(r: Req, comm: JSONObject?): String? =
    listOf("qqmusic_key", "qm_keyst", "musickey").firstNotNullOfOrNull { r.cookies[it]?.ifEmpty { null } }
        ?: comm?.optString("authst")?.ifEmpty { null }

private fun user(r: Req, comm: JSONObject? = null): Long? =
    presentedKey(r, comm)?.let { QQState.keys[it] }?.takeIf { !it.expired }?.uin

private fun issueLogin(uin: Long): JSONObject {
    val key = "Q_H_L_" + token()
    val rk = token()
    QQState.keys[key] = Session(uin)
    QQState.refresh[rk] = uin
    return JSONObject().put("musicid", uin).put("musickey", key).put("refresh_key", rk)
        .put("refresh_token", token()).put("expired_in", 7776000)
}

private fun likesOf(uin: Long) = QQState.likes.getOrPut(uin) { mutableListOf() }

private fun changeLikes(uin: Long, songs: List<JSONObject>, liked: Boolean) {
    val l = likesOf(uin)
    for (s in songs) { l.remove(s.getString("key")); if (liked) l.add(0, s.getString("key")) }
}

fun registerQQ(s: StubServer) {
    StubState.kept("qq") { QQState }?.let { QQState = it }
    fun host(name: String, h: (Req) -> MockResponse?) = s.host(name) { r -> synchronized(QQState) { h(r) } }

    // Any path gets a solid 64×64 PNG coloured by that path, even for .jpg names, unlike
    // y.gtimg.cn, which serves the real photos as JPEG.
    host("y.gtimg.cn") { r -> bytes(png(r.path), "image/png") }

    host("y.qq.com") { r ->
        if (r.path != "/") return@host null
        val hot = Catalog.playlists.map { p ->
            JSONObject().put("content_id", p.getLong("id")).put("title", p.getString("name")).put("cover", img("pl${p.getLong("id")}"))
                .put("listen_num", p.getJSONArray("songs").length() * 12345).put("username", p.optString("creator"))
        }
        // The page is a bare shell whose only data is hotRecommend in window.__INITIAL_DATA__,
        // unlike the full y.qq.com home page.
        text("<!DOCTYPE html><html><head><title>QQ音乐</title></head><body><div id=\"app\"></div>" +
            "<script>window.__INITIAL_DATA__ =${JSONObject().put("hotRecommend", arr(hot))}</script></body></html>", type = "text/html; charset=utf-8")
    }

    host("c.y.qq.com") { r -> cgi(r) }
    host("u.y.qq.com") { r ->
        when (r.path) {
            "/cgi-bin/musicu.fcg" -> {
                val body = r.bodyJson ?: return@host json(fail(500001))
                val comm = body.optJSONObject("comm")
                val out = JSONObject().put("code", 0)
                for (k in body.keySet()) if (k != "comm") body.optJSONObject(k)?.let { out.put(k, module(s, r, comm, it)) }
                json(out)
            }
            "/stub/expire" -> {
                val uin = r.query("uin")?.toLongOrNull()
                val hit = QQState.keys.values.filter { it.uin == uin }.onEach { it.expired = true }
                text("expired ${hit.size}")
            }
            else -> null
        }
    }

    // ── QR login: ptqrshow → (stand-in scan) → ptqrlogin → check_sig → authorize → musicu QQLogin ──
    host("ssl.ptlogin2.qq.com") { r ->
        when (r.path) {
            "/ptqrshow" -> {
                val sig = token()
                QQState.qrs[sig] = Qr()
                // The QR image is a solid colour square made by png(), not a readable QR code,
                // unlike QQ's ptqrshow. Scanning is done by calling /stub/scan instead.
                bytes(png("qr$sig"), "image/png").withCookies("qrsig=$sig")
            }
            "/ptqrlogin" -> {
                val sig = r.cookies["qrsig"].orEmpty()
                val qr = QQState.qrs[sig]
                fun cb(vararg a: String) = text("ptuiCB(${a.joinToString(",") { "'$it'" }})", type = "application/javascript")
                when {
                    qr == null || r.query("ptqrtoken") != hash(sig, 0L).toString() -> cb("7", "0", "", "0", "提交参数错误，请检查。", "")
                    System.currentTimeMillis() - qr.born > QR_LIFE_MS || qr.state == "65" -> { qr.state = "65"; cb("65", "0", "", "0", "二维码已失效。", "") }
                    qr.state == "0" -> {
                        QQState.qrs.remove(sig)
                        val ptsig = token()
                        QQState.sigs[ptsig] = qr.uin
                        cb("0", "0", "https://ptlogin2.graph.qq.com/check_sig?uin=${qr.uin}&ptsigx=$ptsig", "0", "登录成功！", qr.nick)
                    }
                    else -> cb(qr.state, "0", "", "0", if (qr.state == "67") "二维码认证中。" else "二维码未失效。", "")
                }
            }
            "/stub/scan" -> {
                val qr = (r.query("qrsig")?.let { QQState.qrs[it] } ?: QQState.qrs.values.lastOrNull()) ?: return@host text("no QR", 404)
                qr.uin = r.query("uin")?.toLongOrNull() ?: 10001L
                qr.nick = r.query("nick") ?: "豆豆"
                QQState.nicks[qr.uin] = qr.nick
                qr.state = when (r.query("step")) { "scan" -> "67"; "refuse" -> "68"; else -> "0" }
                text("QR ${qr.state}")
            }
            else -> null
        }
    }
    host("ptlogin2.graph.qq.com") { r ->
        val uin = QQState.sigs.remove(r.query("ptsigx").orEmpty()) ?: return@host text("bad sig", 403)
        val pskey = token()
        QQState.pskeys[pskey] = uin
        redirect("https://graph.qq.com/oauth2.0/login_jump").withCookies("p_skey=$pskey", "p_uin=o0$uin", "uin=o0$uin")
    }
    host("graph.qq.com") { r ->
        if (r.path != "/oauth2.0/authorize") return@host null
        val pskey = r.cookies["p_skey"].orEmpty()
        val uin = QQState.pskeys[pskey]
        if (uin == null || r.form["g_tk"] != hash(pskey, 5381L).toString()) return@host text("not logged in", 403)
        val code = token().uppercase()
        QQState.codes[code] = uin
        redirect("${r.form["redirect_uri"]}&code=$code&state=${r.form["state"]}")
    }
}

/** c.y.qq.com: the older cgi endpoints. */
private fun cgi(r: Req): MockResponse? {
    fun num(name: String, def: Int) = r.param(name)?.toIntOrNull() ?: def
    val me = user(r)
    return when (r.path) {
        "/soso/fcgi-bin/client_search_cp" -> {
            val w = r.query("w").orEmpty()
            QQState.searched.merge(w.trim(), 1, Int::plus)
            val n = num("n", 20); val p = num("p", 1)
            val data = if (r.query("t") == "8") {
                val hits = albumHits(w)
                JSONObject().put("album", JSONObject().put("list", arr(Catalog.page(hits, p, n).map(::albumItem))).put("totalnum", hits.size))
            } else {
                val hits = Catalog.search(w)
                JSONObject().put("song", JSONObject().put("list", arr(Catalog.page(hits, p, n).map { track(it, old = true) })).put("totalnum", hits.size))
            }
            json(ok(data))
        }
        "/splcloud/fcgi-bin/smartbox_new.fcg" -> json(ok(JSONObject().put("singer", JSONObject().put("itemlist", arr(artistHits(r.query("key").orEmpty()).map {
            JSONObject().put("id", it.optLong("neteaseId")).put("mid", it.getString("qqMid")).put("name", it.getString("name"))
                .put("pic", img("T001R150x150M000${it.getString("qqMid")}"))
        })))))
        "/splcloud/fcgi-bin/gethotkey.fcg" -> {
            // Hot keys are the words searched against this stub, most searched first, followed by
            // the song names of the first toplist. QQ Music's hot keys are service-wide trends
            // instead.
            val keys = QQState.searched.entries.filter { it.key.isNotEmpty() }.sortedByDescending { it.value }.map { it.key } +
                keyed(Catalog.toplists.first().getJSONArray("songs").toList()).map { it.getString("name") }
            json(ok(JSONObject().put("hotkey", arr(keys.distinct().map { JSONObject().put("k", it).put("n", QQState.searched[it] ?: 0) }))))
        }
        "/lyric/fcgi-bin/fcg_query_lyric_new.fcg" -> {
            val song = songByMid(r.query("songmid"))
            // nobase64=1: the text comes HTML-escaped, inside a JSONP callback
            fun esc(t: String) = t.map { if (it.isLetterOrDigit() || it == ' ') it.toString() else "&#${it.code};" }.joinToString("")
            val body = if (song == null) fail(-1901).put("retcode", -1901)
            else JSONObject().put("retcode", 0).put("code", 0).put("lyric", esc(song.optString("lrc"))).put("trans", esc(song.optString("tlrc")))
            text("MusicJsonCallback($body)", type = "application/javascript")
        }
        "/base/fcgi-bin/fcg_global_comment_h5.fcg" -> {
            val song = songById(r.param("topid")?.toLongOrNull() ?: 0L) ?: return json(fail(-1))
            val id = song.getLong("qqId")
            // Comments are generated, not stored: a song with qqId 123 gets 20 + 123 % 10 = 23
            // comments in one fixed text pattern. Posting and liking comments are not served here.
            val all = (1..(20 + (id % 10).toInt())).map { i ->
                JSONObject().put("commentid", "c$id-$i").put("rootcommentid", "c$id-$i").put("nick", "听众$i")
                    .put("rootcommentcontent", "《${song.getString("name")}》第 $i 条评论[em]e400846[/em]")
                    .put("avatarurl", img("avatar$i")).put("time", 1_700_000_000L - i * 3600L).put("praisenum", i * 37 % 100)
            }
            val size = num("pagesize", 25)
            json(JSONObject().put("code", 0)
                .put("comment", JSONObject().put("commenttotal", all.size).put("commentlist", arr(Catalog.page(all, num("pagenum", 0) + 1, size))))
                .put("hot_comment", JSONObject().put("commentlist", arr(all.sortedByDescending { it.getInt("praisenum") }.take(3)))))
        }
        "/v8/fcg-bin/fcg_myqq_toplist.fcg" -> json(ok(JSONObject().put("topList", arr(Catalog.toplists.map { t ->
            JSONObject().put("id", t.getLong("id")).put("topTitle", t.getString("name")).put("picUrl", img("top${t.getLong("id")}"))
                .put("songList", arr(keyed(t.getJSONArray("songs").toList()).map { JSONObject().put("songname", it.getString("name")).put("singername", Catalog.artistNames(it).joinToString("/")) }))
        }))))
        "/v8/fcg-bin/fcg_v8_toplist_cp.fcg" -> {
            val top = Catalog.toplists.firstOrNull { it.getLong("id") == r.query("topid")?.toLongOrNull() } ?: return json(fail(-1))
            val songs = keyed(top.getJSONArray("songs").toList())
            val begin = num("song_begin", 0)
            json(JSONObject().put("code", 0).put("total_song_num", songs.size).put("topinfo", JSONObject().put("ListName", top.getString("name")))
                .put("songlist", arr(songs.drop(begin).take(num("song_num", 100)).map { JSONObject().put("data", track(it, old = true)) })))
        }
        "/v8/fcg-bin/fcg_v8_singer_track_cp.fcg", "/v8/fcg-bin/fcg_v8_singer_album.fcg" -> {
            val artist = Catalog.artists.firstOrNull { it.getString("qqMid") == r.query("singer_mid") }?.getString("name") ?: return json(fail(-1))
            val items: List<JSONObject> = if (r.path.endsWith("album.fcg"))
                Catalog.albums.filter { it.getString("artist") == artist }.sortedByDescending { it.getString("publishDate") }.map {
                    JSONObject().put("albumName", it.getString("name")).put("albumMID", it.getString("qqMid")).put("songnum", it.getJSONArray("songs").length())
                }
            else Catalog.songs.filter { artist in Catalog.artistNames(it) }.map { JSONObject().put("musicData", track(it, old = true)) }
            json(ok(JSONObject().put("total", items.size).put("list", arr(items.drop(num("begin", 0)).take(num("num", 30))))))
        }
        "/splcloud/fcgi-bin/create_playlist.fcg" -> {
            if (me == null) return json(fail(1000))
            val mine = QQState.dirs.getOrPut(me) { linkedMapOf() }
            val dirid = (mine.keys.maxOrNull() ?: 0L) + 1
            mine[dirid] = r.form["name"].orEmpty()
            json(JSONObject().put("code", 0).put("dirid", dirid))
        }
        "/splcloud/fcgi-bin/fcg_fav_modsongdir.fcg" -> {
            if (me == null) return json(fail(1000))
            val gone = QQState.dirs[me]?.remove(r.form["deldirids"]?.toLongOrNull())
            json(fail(if (gone != null) 0 else 1))
        }
        "/splcloud/fcgi-bin/fcg_music_add2songdir.fcg", "/splcloud/fcgi-bin/fcg_music_delbatchsong.fcg" -> {
            if (me == null) return json(fail(1000))
            val songs = r.form["midlist"].orEmpty().split(',').mapNotNull(::songByMid)
            if (r.form["dirid"] != "201" || songs.isEmpty()) return json(fail(1))
            changeLikes(me, songs, r.path.endsWith("add2songdir.fcg"))
            json(fail(0))
        }
        else -> null
    }
}

/** One musicu module call: {module, method, param} → {code, data}. */
private fun module(s: StubServer, r: Req, comm: JSONObject?, req: JSONObject): JSONObject {
    val p = req.optJSONObject("param") ?: JSONObject()
    val me = user(r, comm)
    fun tracks(list: List<JSONObject>) = arr(list.map { track(it) })
    return when ("${req.optString("module")}.${req.optString("method")}") {
        "music.search.SearchCgiService.DoSearchForQQMusicDesktop" -> {
            val q = p.optString("query"); val n = p.optInt("num_per_page", 20); val page = p.optInt("page_num", 1)
            val body = when (p.optInt("search_type")) {
                1 -> JSONObject().put("singer", JSONObject().put("list", arr(Catalog.page(artistHits(q), page, n).map {
                    JSONObject().put("singerName", it.getString("name")).put("singerMID", it.getString("qqMid")).put("singerID", it.optLong("neteaseId"))
                })))
                2 -> JSONObject().put("album", JSONObject().put("list", arr(Catalog.page(albumHits(q), page, n).map(::albumItem))))
                else -> JSONObject().put("song", JSONObject().put("list", tracks(Catalog.page(Catalog.search(q), page, n))))
            }
            ok(JSONObject().put("body", body))
        }
        "music.trackInfo.UniformRuleCtrl.CgiGetTrackInfo" -> {
            val found = p.optJSONArray("ids")?.toList()?.mapNotNull { songById((it as Number).toLong()) }
                ?: p.optJSONArray("mids")?.toList()?.mapNotNull { songByMid(it.toString()) }.orEmpty()
            ok(JSONObject().put("tracks", tracks(found)))
        }
        "music.recommend.RecommendFeed.get_recommend_feed" -> {
            fun shelf(id: Int, title: String, cards: List<JSONObject>) =
                JSONObject().put("id", id).put("title_content", title).put("v_niche", arr(listOf(JSONObject().put("v_card", arr(cards)))))
            fun card(type: Int, id: Long, title: String, sub: String, cover: String) =
                JSONObject().put("type", type).put("id", id.toString()).put("title", title).put("subtitle", sub).put("cover", cover)
            val shelves = mutableListOf<JSONObject>()
            if (me != null) shelves += shelf(101, "今日私享", listOf(card(500, DAILY_BASE + me, "每日30首", "每天为你更新", img("daily$me"))
                .put("card_extra_info", JSONObject().put("PlaylistExt", arr(listOf(JSONObject().put("LayerTitle", "每日30首")))))))
            shelves += shelf(102, "热门歌单", Catalog.playlists.map { card(500, it.getLong("id"), it.getString("name"), it.optString("creator"), img("pl${it.getLong("id")}")) })
            shelves += shelf(103, "新歌推荐", Catalog.songs.sortedByDescending { it.getLong("qqId") }.take(6).map {
                card(200, it.getLong("qqId"), it.getString("name"), Catalog.artistNames(it).joinToString(" / "), img("T002R300x300M000${albumOf(it)?.optString("qqMid")}"))
            })
            ok(JSONObject().put("v_shelf", arr(shelves)))
        }
        "music.recommend.TrackRelationServer.GetRadarSong" -> {
            val page = p.optInt("Page", 1)
            val all = mixed("radar-${me ?: 0}")
            ok(JSONObject().put("VecSongs", arr(Catalog.page(all, page, 4).map { JSONObject().put("Track", track(it)) })).put("HasMore", page * 4 < all.size))
        }
        "music.recommend.TrackRelationServer.GetSimilarSongs" -> {
            val seed = songById(p.optLong("songid")) ?: return fail(-1)
            fun score(o: JSONObject) = Catalog.artistNames(o).count { it in Catalog.artistNames(seed) } * 2 + if (o.getString("album") == seed.getString("album")) 1 else 0
            val similar = Catalog.songs.filter { it !== seed && it.getString("key") != seed.getString("key") }.sortedByDescending(::score).take(10)
            ok(JSONObject().put("vecSong", arr(similar.map { JSONObject().put("track", track(it)) })))
        }
        "music.radioProxy.MbTrackRadioSvr.get_radio_track" -> {
            if (me == null) return fail(1000)
            val played = p.optJSONArray("song_ids")?.toList()?.map { it.toString() }.orEmpty()
            ok(JSONObject().put("tracks", tracks(mixed("radio-$me").filter { it.getLong("qqId").toString() !in played }.take(p.optInt("num", 10)))))
        }
        "music.musicasset.PlaylistDetailWrite.AddSonglist", "music.musicasset.PlaylistDetailWrite.DelSonglist" -> {
            if (me == null) return fail(1000)
            if (p.optInt("dirId") != 201) return fail(2001)
            val songs = p.optJSONArray("v_songInfo")?.toList()?.mapNotNull { songById(((it as Map<*, *>)["songId"] as Number).toLong()) }.orEmpty()
            if (songs.isEmpty()) return fail(2001)
            changeLikes(me, songs, req.optString("method") == "AddSonglist")
            ok(JSONObject())
        }
        "music.musicasset.SongFavRead.IsSongFanByMid" -> if (me == null) fail(1000) else ok(JSONObject().put("m_songMid2Fav", JSONObject()))
        "music.srfDissInfo.aiDissInfo.uniform_get_Dissinfo" -> {
            val id = p.optLong("disstid")
            val (title, songs) = when {
                p.optInt("dirid") == 201 -> if (me == null) return fail(1000) else "我喜欢" to keyed(likesOf(me))
                id >= DAILY_BASE -> if (me != id - DAILY_BASE) return fail(1000) else "每日30首" to mixed("daily-$me-${LocalDate.now()}").take(30)
                else -> Catalog.playlists.firstOrNull { it.getLong("id") == id }?.let { it.getString("name") to keyed(it.getJSONArray("songs").toList()) }
                    ?: return fail(4000)
            }
            val begin = p.optInt("song_begin")
            ok(JSONObject().put("dirinfo", JSONObject().put("title", title)).put("total_song_num", songs.size)
                .put("songlist", tracks(songs.drop(begin).take(p.optInt("song_num", 30)))))
        }
        "vkey.GetVkeyServer.CgiGetVkey" -> {
            val mid = p.optJSONArray("songmid")?.optString(0)
            val song = songByMid(mid)
            val br = p.optJSONArray("filename")?.optString(0).orEmpty().take(4)
            val refused = song == null || song.optBoolean("qqRegionBlocked") || (presentedKey(r, comm) != null && me == null)
            val allowed = !refused && !song!!.optBoolean("vip") && when (br) { "C400", "M500" -> true; "M800" -> me != null; else -> false }
            val purl = if (allowed) "${song!!.getString("key")}.wav?guid=${p.optString("guid")}&vkey=${token()}&uin=${me ?: 0}&fromtag=66&br=$br" else ""
            ok(JSONObject().put("sip", arr(listOf("${s.base}/media/audio/"))).put("midurlinfo", arr(listOf(
                JSONObject().put("songmid", mid).put("purl", purl).put("result", if (refused) 104003 else 0),
            ))))
        }
        "playlist.HotRecommendServer.get_hot_recommend" -> ok(JSONObject().put("v_hot", arr(Catalog.playlists.map {
            JSONObject().put("content_id", it.getLong("id")).put("title", it.getString("name")).put("username", it.optString("creator"))
        })))
        "QQConnectLogin.LoginServer.QQLogin" -> {
            val code = p.optString("code")
            if (code.isNotEmpty()) QQState.codes.remove(code)?.let { ok(issueLogin(it)) } ?: fail(2001)
            else {
                // renewing with a music key that still works
                val sess = QQState.keys[p.optString("musickey")]
                if (sess == null || sess.expired || sess.uin != p.optLong("musicid")) fail(1000) else ok(issueLogin(sess.uin))
            }
        }
        "music.login.LoginServer.Login" -> {
            val uin = QQState.refresh[p.optString("refresh_key")]
            if (uin == null || uin != p.optLong("musicid")) fail(1000)
            else { QQState.refresh.remove(p.optString("refresh_key")); ok(issueLogin(uin)) }
        }
        "music.UserInfo.userInfoServer.GetLoginUserInfo" ->
            if (me == null) fail(1000) else ok(JSONObject().put("nick", QQState.nicks[me] ?: "QQ$me").put("uin", me))
        // Nobody pays here.
        "VipLogin.VipLoginInter.vip_login_base" -> if (me == null) fail(1000) else ok(JSONObject().put("vip_flag", 0).put("vip_name", ""))
        else -> fail(500001)
    }
}
