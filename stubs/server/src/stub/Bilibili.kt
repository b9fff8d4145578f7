// STAND-IN (not part of the app) for Bilibili; what it answers is said on registerBilibili below.
package stub

import org.json.JSONArray
import org.json.JSONObject

/**
 * STAND-IN for Bilibili (api.bilibili.com + the audio CDN upos-sz-mirrorcos.bilivideo.com): the
 * music ranking, video search, video info and DASH audio tracks of the catalogue's videos; the CDN
 * serves audio only to requests with Bilibili's Referer.
 */
fun registerBilibili(s: StubServer) {
    val cdn = "upos-sz-mirrorcos.bilivideo.com"
    fun video(o: JSONObject) = JSONObject().put("aid", o.getLong("cid")).put("bvid", o.getString("bvid")).put("cid", o.getLong("cid"))
        .put("title", "${Catalog.artistNames(o).first()}《${o.getString("name")}》").put("owner", JSONObject().put("name", Catalog.artistNames(o).first()))
        .put("pic", s.imageUrl("bili-${o.getString("bvid")}")).put("duration", o.getInt("duration"))
    fun ok(data: JSONObject) = json(JSONObject().put("code", 0).put("message", "0").put("data", data))
    fun fail(msg: String) = json(JSONObject().put("code", -404).put("message", msg))

    s.host("api.bilibili.com") { r ->
        val byBvid = Catalog.songs.firstOrNull { it.getString("bvid") == r.param("bvid") }
        when (r.path) {
            "/x/web-interface/ranking/v2" -> ok(JSONObject().put("list", JSONArray(Catalog.songs.map(::video))))
            "/x/web-interface/search/type" -> ok(JSONObject().put("result", JSONArray(Catalog.search(r.param("keyword").orEmpty()).map {
                video(it).apply { put("author", getJSONObject("owner").getString("name")); remove("owner"); remove("cid") }
            })))
            "/x/web-interface/view" -> byBvid?.let { ok(video(it)) } ?: fail("啥都木有")
            "/x/player/playurl" -> {
                val cid = byBvid?.getLong("cid")?.takeIf { it.toString() == r.param("cid") } ?: return@host fail("啥都木有")
                ok(JSONObject().put("dash", JSONObject().put("audio", JSONArray(listOf(30216 to 67000, 30280 to 192000).map { (id, bw) ->
                    JSONObject().put("id", id).put("bandwidth", bw).put("baseUrl", "https://$cdn/upgcxcode/$cid/$id.m4s")
                }))))
            }
            else -> null
        }
    }

    s.host(cdn) { r ->
        val o = Catalog.songs.firstOrNull { it.getLong("cid").toString() == r.path.split('/').getOrNull(2) } ?: return@host null
        if (r.header("Referer")?.startsWith("https://www.bilibili.com") != true) return@host text("403 Forbidden", 403)
        bytes(wav(o.optDouble("duration", 6.0), 330.0), "audio/wav")
    }
}
