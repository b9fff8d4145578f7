// STAND-IN (not part of the app) for the Kuwo and Migu searches; what it answers is said on registerLx below.
package stub

import org.json.JSONArray
import org.json.JSONObject

/** STAND-IN for the Kuwo (search.kuwo.cn) and Migu (m.music.migu.cn) song searches, paged over the catalogue. */
fun registerLx(s: StubServer) {
    s.host("search.kuwo.cn") { r ->
        if (r.path != "/r.s") return@host null
        val size = r.param("rn")?.toInt() ?: 30
        val hits = Catalog.page(Catalog.search(r.param("all").orEmpty()), (r.param("pn")?.toInt() ?: 0) + 1, size)
        json(JSONObject().put("TOTAL", hits.size).put("abslist", JSONArray(hits.map {
            JSONObject().put("MUSICRID", "MUSIC_${it.getLong("kuwoId")}").put("SONGNAME", it.getString("name"))
                .put("ARTIST", Catalog.artistNames(it).joinToString("&")).put("ALBUM", it.getString("album"))
                .put("DURATION", it.getInt("duration").toString())
        })))
    }
    s.host("m.music.migu.cn") { r ->
        if (r.path != "/migu/remoting/scr_search_tag") return@host null
        val hits = Catalog.page(Catalog.search(r.param("keyword").orEmpty()), r.param("pgc")?.toInt() ?: 1, r.param("rows")?.toInt() ?: 20)
        json(JSONObject().put("success", true).put("musics", JSONArray(hits.map {
            JSONObject().put("copyrightId", it.getString("miguId")).put("songName", it.getString("name"))
                .put("singerName", Catalog.artistNames(it).joinToString(", ")).put("albumName", it.getString("album"))
                .put("cover", s.imageUrl("mg-${it.getString("miguId")}")).put("duration", it.getInt("duration"))
        })))
    }
}
