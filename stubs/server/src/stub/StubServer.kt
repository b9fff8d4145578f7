/*
 * STAND-IN SERVER (not part of the app): one local HTTP/WebSocket server that answers, from the
 * catalogue file stubs/server/catalog.json, the requests the app sends to the music services, the
 * app's account/sync server and the update server, none of which can be reached here. The app is
 * pointed at it by settings only: `-Dbeans.stub=<base>` (core.Http sends each request for another
 * host to `<base>/<host>/<path>`) and the pref `beans.account.server=<base>`.
 *
 * Run: java -cp <classes+deps> stub.StubServerKt [port] [state file]   (prints its base URL; with a
 * state file it keeps its state there, see State.kt)
 */
package stub

import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.HttpUrl
import org.json.JSONObject
import java.io.File
import java.net.InetAddress
import java.net.URLDecoder

/** One request as the handlers see it: the original host, and the path below it. */
class Req(val raw: RecordedRequest, val host: String, val path: String) {
    val method: String get() = raw.method
    val url: HttpUrl get() = raw.url
    fun query(name: String): String? = raw.url.queryParameter(name)
    fun header(name: String): String? = raw.headers[name]
    val bodyBytes: ByteArray by lazy { raw.body?.toByteArray() ?: ByteArray(0) }
    val bodyText: String by lazy { String(bodyBytes, Charsets.UTF_8) }
    val bodyJson: JSONObject? by lazy { runCatching { JSONObject(bodyText) }.getOrNull() }

    /** application/x-www-form-urlencoded fields of the body. */
    val form: Map<String, String> by lazy { parseQuery(bodyText) }

    /** Cookie header as a map. */
    val cookies: Map<String, String> by lazy {
        (header("Cookie") ?: "").split(';').mapNotNull { p ->
            val i = p.indexOf('='); if (i <= 0) null else p.substring(0, i).trim() to p.substring(i + 1).trim()
        }.toMap()
    }

    /** A query parameter, else a form field. */
    fun param(name: String): String? = query(name) ?: form[name]
}

typealias Handler = (Req) -> MockResponse?

class StubServer {
    val server = MockWebServer()
    private val hosts = LinkedHashMap<String, MutableList<Handler>>()
    private val local = mutableListOf<Handler>()

    /** Base URL, e.g. http://127.0.0.1:8700 */
    val base: String get() = server.url("/").toString().trimEnd('/')

    /** Handlers for requests the app sent to [host] (through `beans.stub`). First non-null wins. */
    fun host(host: String, handler: Handler) { hosts.getOrPut(host.lowercase()) { mutableListOf() } += handler }

    /** Handlers for requests to this server itself (the account, sync and update server). */
    fun local(handler: Handler) { local += handler }

    /** URL under which this server answers for [host], e.g. for media the app hands to the player. */
    fun urlFor(host: String, pathAndQuery: String): String = "$base/$host$pathAndQuery"

    fun start(port: Int = 0): StubServer {
        registerCommon(this)
        registerQQ(this)
        registerNetEase(this)
        registerKugou(this)
        registerBilibili(this)
        registerLx(this)
        registerAccount(this)
        registerSync(this)
        registerSpotify(this)
        registerApple(this)
        registerSource(this)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = route(request).also { StubState.save() }
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        return this
    }

    fun stop() = server.close()

    private fun route(r: RecordedRequest): MockResponse = try {
        val segs = r.url.encodedPathSegments
        val first = segs.firstOrNull().orEmpty().lowercase()
        val handlers = hosts[first]
        val resp = if (handlers != null) {
            val req = Req(r, first, "/" + segs.drop(1).joinToString("/").let { URLDecoder.decode(it, "UTF-8") })
            handlers.firstNotNullOfOrNull { it(req) }
        } else {
            val req = Req(r, "", URLDecoder.decode(r.url.encodedPath, "UTF-8"))
            local.firstNotNullOfOrNull { it(req) }
        }
        resp ?: text("not found: ${r.method} ${r.url.encodedPath}", 404)
    } catch (e: Exception) {
        e.printStackTrace()
        text("stub error: ${e.message}", 500)
    }
}

fun parseQuery(s: String): Map<String, String> =
    s.split('&').filter { it.isNotEmpty() }.associate { p ->
        val i = p.indexOf('=')
        val k = if (i < 0) p else p.substring(0, i)
        val v = if (i < 0) "" else p.substring(i + 1)
        URLDecoder.decode(k, "UTF-8") to runCatching { URLDecoder.decode(v, "UTF-8") }.getOrDefault(v)
    }

fun json(body: Any, code: Int = 200): MockResponse = MockResponse.Builder().code(code)
    .setHeader("Content-Type", "application/json; charset=utf-8").body(body.toString()).build()

fun text(body: String, code: Int = 200, type: String = "text/plain; charset=utf-8"): MockResponse =
    MockResponse.Builder().code(code).setHeader("Content-Type", type).body(body).build()

fun bytes(body: ByteArray, type: String, code: Int = 200): MockResponse =
    MockResponse.Builder().code(code).setHeader("Content-Type", type).body(okio.Buffer().write(body)).build()

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toIntOrNull() ?: 0
    StubState.file = args.getOrNull(1)?.let(::File)
    val s = StubServer().start(port)
    println(s.base)
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { runCatching { s.stop() }; StubState.save() })
    Thread.currentThread().join()
}

/** The catalogue, read once: from -Dbeans.stub.catalog, else stubs/server/catalog.json. */
object Catalog {
    val root: JSONObject by lazy {
        val f = File(System.getProperty("beans.stub.catalog") ?: "stubs/server/catalog.json")
        JSONObject(f.readText())
    }
    val songs: List<JSONObject> get() = root.getJSONArray("songs").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val artists: List<JSONObject> get() = root.getJSONArray("artists").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val albums: List<JSONObject> get() = root.getJSONArray("albums").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val playlists: List<JSONObject> get() = root.getJSONArray("playlists").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    val toplists: List<JSONObject> get() = root.getJSONArray("toplists").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun song(key: String): JSONObject? = songs.firstOrNull { it.getString("key") == key }

    /**
     * Songs where each word of [keyword] stands in the name, artists or album, or whose name stands in
     * [keyword] (case-insensitive); blank matches none.
     */
    fun search(keyword: String): List<JSONObject> {
        val k = keyword.trim().lowercase()
        if (k.isEmpty()) return emptyList()
        val words = k.split(Regex("\\s+"))
        return songs.filter { s ->
            val fields = listOf(s.getString("name"), s.getString("album")) + artistNames(s)
            words.all { w -> fields.any { it.lowercase().contains(w) } } || k.contains(s.getString("name").lowercase())
        }
    }

    fun artistNames(s: JSONObject): List<String> = s.getJSONArray("artists").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** A page of [list]: [page] counts from 1. */
    fun <T> page(list: List<T>, page: Int, size: Int): List<T> = list.drop(((page.coerceAtLeast(1)) - 1) * size).take(size)
}
