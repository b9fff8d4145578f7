/*
 * STAND-IN (not part of the app) for the LX list-sync server the app reaches on its account
 * server: /id, /ah (pairing with an account's connection code, later logins with the issued key)
 * and the /socket WebSocket, which runs the list sync the client answers, then relays list
 * changes between a user's devices. It keeps each user's lists and devices as State.kt says.
 */
package stub

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import mockwebserver3.MockResponse
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import java.util.Timer
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.schedule
import kotlin.concurrent.thread

/**
 * Routes the local paths /id, /ah and /socket to LxSyncHub. In /ah, a request without an i header
 * is a first pairing: the first account whose connection-code key decrypts it to an "lx-music
 * auth::" header gets a new client with a random AES key, returned encrypted with RSA-OAEP to the
 * public key in the message's second line. Later /ah and /socket requests must decrypt with that
 * client's key. Once the socket opens, the hub calls the client for its sync mode, md5 and lists,
 * merges them under its lock, then applies each onListSyncAction and relays it to the user's other
 * connections.
 */
fun registerSync(s: StubServer) {
    s.local { r ->
        when (r.path) {
            "/id" -> text("OjppZDo6" + LxSyncHub.serverId)
            "/ah" -> LxSyncHub.auth(r.header("i"), r.header("m").orEmpty())
            "/socket" -> LxSyncHub.socket(r.query("i"), r.query("t").orEmpty())
            else -> null
        }
    }
}

/** One list; the first two of a user are the default and love lists, whose info is only their id. */
@Serializable
class SList(var info: JsonObject, val songs: MutableList<JsonObject>) {
    val id get() = info.s("id")
}

private fun JsonObject.s(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
private fun JsonElement?.objs() = (this as? JsonArray)?.map { it.jsonObject }.orEmpty()
private fun JsonElement?.strs() = (this as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
private fun unb64(s: String) = Base64.getMimeDecoder().decode(s)

/** Moves the entries with [ids] (in that order) to [pos] of what remains. */
private fun <T> MutableList<T>.moveTo(pos: Int, ids: List<String>, id: (T) -> String?) {
    val moved = ids.mapNotNull { i -> firstOrNull { id(it) == i } }
    removeAll(moved)
    addAll(pos.coerceIn(0, size), moved)
}

object LxSyncHub {
    var serverId: String = UUID.randomUUID().toString()
        private set

    /** A paired device: its key, its account and the code it paired with. */
    @Serializable
    class Client(val id: String, val key: String, val user: String, val code: String, var synced: Boolean = false)

    private val clients = ConcurrentHashMap<String, Client>()
    val conns = CopyOnWriteArrayList<Conn>()
    private val lists = HashMap<String, MutableList<SList>>()

    init {
        // 客户端 35 秒收不到任何帧就断开
        Timer(true).schedule(30_000, 30_000) { conns.forEach { it.ws.send("ping") } }
        StubState.kept("sync.serverId") { serverId }?.let { serverId = it }
        StubState.kept("sync.clients") { clients.toMap() }?.let(clients::putAll)
        StubState.kept("sync.lists") { synchronized(this) { lists.toMap() } }?.let(lists::putAll)
    }

    private fun aes(mode: Int, key: String, b: ByteArray): ByteArray =
        Cipher.getInstance("AES/ECB/PKCS5Padding").run { init(mode, SecretKeySpec(unb64(key), "AES")); doFinal(b) }

    private fun decrypt(m: String, key: String) = runCatching { String(aes(Cipher.DECRYPT_MODE, key, unb64(m))) }.getOrNull()

    private fun valid(c: Client?) = c != null && accountOfCode(c.code) == c.user

    fun auth(i: String?, m: String): MockResponse {
        if (i != null) {
            val c = clients[i]
            if (!valid(c) || decrypt(m, c!!.key)?.startsWith("lx-music auth::") != true) return text("Auth failed", 401)
            return text(b64(aes(Cipher.ENCRYPT_MODE, c.key, "Hello~::^-^::~v4~".toByteArray())))
        }
        // 首次配对：消息用连接码派生的密钥加密，能解开的那个账号就是它
        for (a in Accounts.byName.values) {
            val lines = decrypt(m, b64(md5(a.code).take(16).toByteArray()))?.split('\n') ?: continue
            if (lines.size < 3 || lines[0] != "lx-music auth::") continue
            val c = Client(UUID.randomUUID().toString(), b64(ByteArray(16).also { SecureRandom().nextBytes(it) }), a.username, a.code)
            clients[c.id] = c
            val body = JSONObject().put("clientId", c.id).put("key", c.key).put("serverName", "Beans stub").toString()
            val pub = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(unb64(lines[1])))
            val enc = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run {
                init(Cipher.ENCRYPT_MODE, pub, OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT))
                doFinal(body.toByteArray())
            }
            return text(b64(enc))
        }
        return text("Auth failed", 401)
    }

    fun socket(i: String?, t: String): MockResponse {
        val c = clients[i ?: ""]
        if (!valid(c) || decrypt(t, c!!.key) != "lx-music connect") return text("Unauthorized", 401)
        return MockResponse.Builder().webSocketUpgrade(Conn(c)).build()
    }

    private fun listsOf(user: String) = lists.getOrPut(user) { parse(JsonObject(emptyMap())) }

    private fun parse(d: JsonObject): MutableList<SList> = (listOf("default" to "defaultList", "love" to "loveList").map { (id, k) ->
        SList(buildJsonObject { put("id", id) }, d[k].objs().toMutableList())
    } + d["userList"].objs().map { SList(JsonObject(it - "list"), it["list"].objs().toMutableList()) }).toMutableList()

    private fun dataOf(l: List<SList>) = buildJsonObject {
        put("defaultList", JsonArray(l[0].songs)); put("loveList", JsonArray(l[1].songs))
        put("userList", JsonArray(l.drop(2).map { JsonObject(it.info + ("list" to JsonArray(it.songs))) }))
    }

    /** The user's lists in the form the client sends them. */
    fun data(user: String) = synchronized(this) { dataOf(listsOf(user)) }

    /** A device's sync: unless the md5s agree, its lists and the stored ones merge as [mode] says, the first-named side leading. */
    fun sync(user: String, mode: String, clientMd5: String?, fetch: () -> JsonObject): JsonObject? = synchronized(this) {
        val remote = listsOf(user)
        if (clientMd5 == md5(dataOf(remote).toString())) return null
        val local = parse(fetch())
        val (a, b) = if (mode.substringAfter('_').startsWith("local")) local to remote else remote to local
        if (!mode.startsWith("overwrite")) for (x in b) {
            val t = a.firstOrNull { it.id == x.id } ?: SList(x.info, mutableListOf()).also { a += it }
            t.songs += x.songs.filter { s -> t.songs.none { it.s("id") == s.s("id") } }
        }
        lists[user] = a
        dataOf(a)
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    /** A list change from one device: stored, then passed to the user's other devices. */
    fun action(user: String, act: JsonObject, from: Conn?) {
        synchronized(this) { apply(listsOf(user), act) }
        StubState.save()
        conns.filter { it !== from && it.client.user == user }.forEach { c -> thread { runCatching { c.call("onListSyncAction", act) } } }
    }

    private fun apply(l: MutableList<SList>, act: JsonObject) {
        val d = act["data"]
        val o = d as? JsonObject ?: JsonObject(emptyMap())
        val users = l.subList(2, l.size)
        fun list(k: String) = l.firstOrNull { it.id == o.s(k) }?.songs
        when (act.s("action")) {
            "list_create" -> for (info in o["listInfos"].objs()) if (l.none { it.id == info.s("id") }) {
                val pos = o["position"]?.jsonPrimitive?.intOrNull ?: -1
                users.add(if (pos in users.indices) pos else users.size, SList(info, mutableListOf()))
            }
            "list_remove" -> users.removeAll { it.id in d.strs() }
            "list_update" -> d.objs().forEach { info -> users.firstOrNull { it.id == info.s("id") }?.info = info }
            "list_update_position" -> users.moveTo(o["position"]?.jsonPrimitive?.intOrNull ?: 0, o["ids"].strs()) { it.id }
            "list_music_add" -> list("id")?.let { songs ->
                val added = o["musicInfos"].objs().filter { s -> songs.none { it.s("id") == s.s("id") } }
                if (o.s("addMusicLocationType") == "bottom") songs.addAll(added) else songs.addAll(0, added)
            }
            "list_music_remove" -> list("listId")?.removeAll { it.s("id") in o["ids"].strs() }
            "list_music_update_position" ->
                list("listId")?.moveTo(o["position"]?.jsonPrimitive?.intOrNull ?: 0, o["ids"].strs()) { it.s("id") }
            "list_music_overwrite" -> list("listId")?.let { it.clear(); it.addAll(o["musicInfos"].objs()) }
        }
    }

    private fun gzip(t: String) = b64(ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write(t.toByteArray()) } }.toByteArray())
    private fun gunzip(t: String) = GZIPInputStream(unb64(t).inputStream()).use { String(it.readBytes()) }

    /** One device's socket: the server calls the client's functions and answers its onListSyncAction. */
    class Conn(val client: Client) : WebSocketListener() {
        lateinit var ws: WebSocket
        private val waiting = ConcurrentHashMap<String, CompletableFuture<JsonObject>>()
        private val seq = AtomicLong()

        private fun send(o: JsonObject) = o.toString().let { ws.send(if (it.length > 1024) "cg_" + gzip(it) else it) }

        fun call(fn: String, vararg args: JsonElement): JsonElement? {
            val name = "${fn}__${seq.incrementAndGet()}"
            val f = CompletableFuture<JsonObject>().also { waiting[name] = it }
            send(buildJsonObject { put("name", name); put("path", JsonArray(listOf(JsonPrimitive(fn)))); put("data", JsonArray(args.toList())) })
            val r = f.get(120, TimeUnit.SECONDS)
            if (r["error"] != null) throw IllegalStateException(r.s("error"))
            return r["data"]
        }

        override fun onOpen(webSocket: WebSocket, response: Response) {
            ws = webSocket
            conns += this
            thread {
                try {
                    val f = call("getEnabledFeatures", JsonPrimitive("server"), buildJsonObject { put("list", 1) })
                    if ((f as? JsonObject)?.get("list") != null) {
                        val mode = if (client.synced) "merge_remote_local" else call("list_sync_get_sync_mode")!!.jsonPrimitive.content
                        val md5 = call("list_sync_get_md5")?.jsonPrimitive?.contentOrNull
                        sync(client.user, mode, md5) { call("list_sync_get_list_data")!!.jsonObject }
                            ?.let { call("list_sync_set_list_data", it) }
                        client.synced = true
                        StubState.save()
                        call("list_sync_finished")
                    }
                    call("finished")
                } catch (e: Exception) {
                    ws.close(4100, "sync failed")
                }
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val msg = runCatching { Json.parseToJsonElement(if (text.startsWith("cg_")) gunzip(text.substring(3)) else text).jsonObject }
                .getOrNull() ?: return
            val name = msg.s("name") ?: return
            val fn = msg["path"].strs().lastOrNull()
            if (fn == null) { waiting.remove(name)?.complete(msg); return }
            send(buildJsonObject {
                put("name", name)
                if (fn == "onListSyncAction") { action(client.user, msg["data"].objs().first(), this@Conn); put("data", JsonNull) }
                else put("error", "$fn is not defined")
            })
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, null)
            end()
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = end()

        private fun end() {
            conns -= this
            waiting.values.forEach { it.completeExceptionally(IllegalStateException("closed")) }
        }
    }
}
