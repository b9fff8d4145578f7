/*
 * STAND-IN (not part of the app) for Apple Music, over the catalogue's "apple" section:
 * music.apple.com's browse page and index script holding the web player's token (a JWT made here,
 * iss "AMPWebPlay", next to another JWT), and amp-api.music.apple.com's catalog playlists/albums
 * with tracks and next pages, and charts. Only the current token is accepted (else 401); a test
 * may call [AppleStub.expireToken] to make it stale.
 */
package stub

import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object AppleStub {
    private val key = SecretKeySpec(java.util.UUID.randomUUID().toString().toByteArray(), "HmacSHA256")
    private val seq = AtomicInteger()

    /**
     * Tokens here are HS256 tokens signed with a random key made at start; Apple's MusicKit
     * developer tokens are ES256-signed.
     */
    fun jwt(iss: String): String {
        val b64 = Base64.getUrlEncoder().withoutPadding()
        val now = System.currentTimeMillis() / 1000
        val body = b64.encodeToString("""{"alg":"HS256","typ":"JWT"}""".toByteArray()) + "." + b64.encodeToString(
            JSONObject().put("iss", iss).put("iat", now).put("exp", now + 3600).put("jti", seq.incrementAndGet()).toString().toByteArray())
        return body + "." + b64.encodeToString(Mac.getInstance("HmacSHA256").apply { init(key) }.doFinal(body.toByteArray()))
    }

    @Volatile var token = jwt("AMPWebPlay")
        private set

    init { StubState.kept("apple.token") { token }?.let { token = it } }

    fun expireToken() { token = jwt("AMPWebPlay") }
}

/** A page of list tracks as Apple's song resources. */
private const val APPLE_PAGE = 2

fun registerApple(s: StubServer) {
    s.host("music.apple.com") { r ->
        when {
            Regex("/[a-z]{2}/browse").matches(r.path) -> text("<html><head><script type=\"module\" crossorigin src=\"/assets/index-" +
                Integer.toHexString(AppleStub.token.hashCode()) + ".js\"></script></head></html>", type = "text/html")
            r.path.startsWith("/assets/index") -> text("const k=\"${AppleStub.jwt("MusicKitDeveloper")}\";const t=\"${AppleStub.token}\";",
                type = "application/javascript")
            else -> null
        }
    }
    s.host("amp-api.music.apple.com") { r ->
        if (r.header("Authorization") != "Bearer ${AppleStub.token}")
            return@host json(JSONObject().put("errors", JSONArray().put(JSONObject().put("status", "401"))), 401)
        val zh = r.query("l")?.startsWith("zh") == true
        fun song(t: ListTrack) = JSONObject().put("id", t.id).put("type", "songs").put("attributes", JSONObject()
            .put("name", t.title).put("artistName", t.artists.joinToString(" & ")).put("durationInMillis", t.ms)
            .put("artwork", JSONObject().put("url", s.imageUrl("apple-${t.id}").removeSuffix(".png") + "-{w}x{h}bb.{f}")))
        // Each page here holds two tracks, with next pointing on by offset; Apple's track pages
        // hold far more per page.
        fun page(base: String, tracks: List<ListTrack>, offset: Int) = JSONObject()
            .put("data", JSONArray(tracks.drop(offset).take(APPLE_PAGE).map(::song)))
            .apply { if (offset + APPLE_PAGE < tracks.size) put("next", "$base/tracks?offset=${offset + APPLE_PAGE}") }
        fun card(kind: String, l: JSONObject) = JSONObject().put("id", l.getString("id")).put("type", kind).put("attributes", JSONObject()
            .put("name", l.getString("name")).put("curatorName", l.optString("curator"))
            .put("artwork", JSONObject().put("url", s.imageUrl("apple-${l.getString("id")}").removeSuffix(".png") + "-{w}x{h}bb.{f}")))
        val m = Regex("/v1/catalog/([a-z]{2})/(playlists|albums)/([^/]+)(/tracks)?").matchEntire(r.path)
        if (m != null) {
            val (sf, kind, id, more) = m.destructured
            val list = platformList("apple", kind, id)
                ?: return@host json(JSONObject().put("errors", JSONArray().put(JSONObject().put("status", "404"))), 404)
            val base = "/v1/catalog/$sf/$kind/$id"
            val tracks = listTracks(list)
            return@host json(if (more.isNotEmpty()) page(base, tracks, r.query("offset")?.toIntOrNull() ?: 0)
            else JSONObject().put("data", JSONArray().put(card(kind, list).put("relationships", JSONObject().put("tracks", page(base, tracks, 0))))))
        }
        if (!Regex("/v1/catalog/[a-z]{2}/charts").matches(r.path)) return@host null
        val limit = r.query("limit")?.toIntOrNull() ?: 20
        val apple = Catalog.root.getJSONObject("apple")
        json(JSONObject().put("results", when (r.query("types")) {
            "songs" -> JSONObject().put("songs", JSONArray().put(JSONObject().put("chart", "most-played")
                .put("name", if (zh) "热门歌曲" else "Top Songs")
                .put("data", JSONArray(listTracks(platformList("apple", "playlists", apple.getString("chart"))!!).take(limit).map(::song)))))
            "playlists" -> JSONObject().put("playlists", JSONArray().put(JSONObject().put("chart", "most-played")
                .put("data", JSONArray(apple.getJSONArray("playlists").let { a -> (0 until minOf(limit, a.length())).map { card("playlists", a.getJSONObject(it)) } }))))
            else -> JSONObject()
        }))
    }
}
