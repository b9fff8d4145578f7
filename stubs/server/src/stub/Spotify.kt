/*
 * STAND-IN (not part of the app) for Spotify, over the catalogue's "spotify" section: the embed
 * page open.spotify.com/embed/<type>/<id> with its __NEXT_DATA__ and an access token, the web
 * player's home page and script holding the current query hash, and api-partner.spotify.com's
 * pathfinder query fetchPlaylistContents with paging (an old hash gets an error, a strange token 401).
 */
package stub

import org.json.JSONArray
import org.json.JSONObject
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** A track of a Spotify/Apple list: a catalogue song (key), with the platform's own title, artists or duration where given. */
class ListTrack(val id: String, val title: String, val artists: List<String>, val ms: Long)

fun listTracks(list: JSONObject): List<ListTrack> = list.getJSONArray("tracks").let { a ->
    (0 until a.length()).map { i ->
        val t = a.getJSONObject(i)
        val song = Catalog.song(t.optString("key"))
        ListTrack(t.optString("key").ifEmpty { "x$i" }, t.optString("title").ifEmpty { song!!.getString("name") },
            t.optJSONArray("artists")?.let { x -> (0 until x.length()).map { x.getString(it) } } ?: Catalog.artistNames(song!!),
            (t.optDouble("duration", song?.optDouble("duration") ?: 0.0) * 1000).toLong())
    }
}

/** The list of [kind] ("playlists", "albums") with [id] in the catalogue's [platform] section. */
fun platformList(platform: String, kind: String, id: String): JSONObject? =
    Catalog.root.getJSONObject(platform).getJSONArray(kind).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        .firstOrNull { it.getString("id") == id }

private val spotifyHash = MessageDigest.getInstance("SHA-256").digest("fetchPlaylistContents".toByteArray())
    .joinToString("") { "%02x".format(it) }
private val spotifyTokens = ConcurrentHashMap.newKeySet<String>()
/** The real embed page carries up to 100 tracks; this one carries 2, so the rest come by paging. */
private const val EMBED_TRACKS = 2

fun registerSpotify(s: StubServer) {
    StubState.kept("spotify.tokens") { spotifyTokens.toSet() }?.let(spotifyTokens::addAll)
    s.host("open.spotify.com") { r ->
        if (r.path == "/") return@host text("<html><script src=\"https://open.spotifycdn.com/cdn/build/web-player/web-player." +
            spotifyHash.take(8) + ".js\"></script></html>", type = "text/html")
        val m = Regex("/embed/(playlist|album)/(\\w+)").matchEntire(r.path) ?: return@host null
        val (type, id) = m.destructured
        val list = platformList("spotify", type + "s", id) ?: return@host text("<html>Page not found</html>", 404, "text/html")
        val token = UUID.randomUUID().toString().also { spotifyTokens += it }
        val tracks = listTracks(list).let { if (type == "playlist") it.take(EMBED_TRACKS) else it }
        val entity = JSONObject().put("name", list.getString("name"))
            .put("trackList", JSONArray(tracks.map { JSONObject().put("title", it.title).put("subtitle", it.artists.joinToString(", ")).put("duration", it.ms) }))
            .put("coverArt", JSONObject().put("sources", JSONArray().put(JSONObject().put("url", s.imageUrl("spotify-$id")))))
        val state = JSONObject().put("data", JSONObject().put("entity", entity))
            .put("settings", JSONObject().put("session", JSONObject().put("accessToken", token)))
        val next = JSONObject().put("props", JSONObject().put("pageProps", JSONObject().put("state", state)))
        text("<html><body><script id=\"__NEXT_DATA__\" type=\"application/json\">$next</script></body></html>", type = "text/html")
    }
    s.host("open.spotifycdn.com") { r ->
        if (!r.path.startsWith("/cdn/build/web-player/web-player.")) null
        else text("(()=>{const q=[\"fetchPlaylistContents\",\"query\",\"$spotifyHash\"];})();", type = "application/javascript")
    }
    s.host("api-partner.spotify.com") { r ->
        if (r.path != "/pathfinder/v1/query") return@host null
        if (r.header("Authorization")?.removePrefix("Bearer ") !in spotifyTokens)
            return@host json(JSONObject().put("error", JSONObject().put("status", 401).put("message", "Invalid access token")), 401)
        val hash = JSONObject(r.query("extensions") ?: "{}").optJSONObject("persistedQuery")?.optString("sha256Hash")
        if (hash != spotifyHash) return@host json(JSONObject().put("errors", JSONArray().put(JSONObject().put("message", "PersistedQueryNotFound"))), 400)
        val vars = JSONObject(r.query("variables") ?: "{}")
        val list = platformList("spotify", "playlists", vars.optString("uri").removePrefix("spotify:playlist:"))
            ?: return@host json(JSONObject().put("data", JSONObject().put("playlistV2", JSONObject().put("__typename", "NotFound"))))
        val all = listTracks(list)
        val items = all.drop(vars.optInt("offset")).take(vars.optInt("limit", 100)).map { t ->
            val arts = JSONArray(t.artists.map { JSONObject().put("profile", JSONObject().put("name", it)) })
            JSONObject().put("itemV2", JSONObject().put("data", JSONObject().put("name", t.title)
                .put("artists", JSONObject().put("items", arts)).put("trackDuration", JSONObject().put("totalMilliseconds", t.ms))))
        }
        json(JSONObject().put("data", JSONObject().put("playlistV2", JSONObject().put("content",
            JSONObject().put("items", JSONArray(items)).put("totalCount", all.size)))))
    }
}
