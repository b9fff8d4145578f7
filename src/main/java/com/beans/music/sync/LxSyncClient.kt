/*
 * Holds a stored server host and per-server keys in Prefs, authenticates over HTTP, then keeps one
 * WebSocket that carries named JSON call and reply frames to sync the LocalLibraryStore lists.
 * connect bumps connectId, reads /id, runs codeAuth or keyAuth, saves hostInfo and keyInfo, and
 * then calls openSocket. Late coroutine results and listener callbacks are checked under lock
 * against connectId or the current socket, so a replaced attempt has no effect. Server calls are
 * answered by handleCall, and local calls go through call and pending. After list_sync_finished,
 * local store changes are queued in outbox and pushed one at a time, and a socket end either
 * clears the session and reconnects with backoff or reports the disconnect.
 */
package com.beans.music.sync

import android.os.Build
import android.util.Base64
import com.beans.music.account.AccountManager
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.store.LocalLibraryStore
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.URLEncoder
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.MGF1ParameterSpec
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec
import kotlin.random.Random
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * LX Music 歌单同步客户端：HTTP 握手认证后通过 WebSocket 收发 JSON-RPC 帧，
 * 同步 LocalLibraryStore 的本地列表。
 */
object LxSyncClient {

    // ---------- 状态 ----------

    data class SyncStatus(val connected: Boolean = false, val message: String = "")

    /**
     * Expected plaintext of the server's keyAuth reply after AES decryption; anything else counts
     * as an expired key.
     */
    private const val HELLO = "Hello~::^-^::~v4~"
    /**
     * Required prefix of the /id response; the text after it is the server id that keys the saved
     * KeyInfo map.
     */
    private const val ID_PREFIX = "OjppZDo6"
    private const val AUTH_MSG = "lx-music auth::"
    private const val MSG_CONNECT = "lx-music connect"
    private const val CLOSE_NORMAL = 1000
    /**
     * Close code that onSocketEnd treats as final, like 1000: it does not reconnect and tells the
     * user to toggle sync again.
     */
    private const val CLOSE_FAILED = 4100
    /**
     * Upper bound for one request in call, 2 minutes, counted from send to reply.
     */
    private const val CALL_TIMEOUT_MS = 120000L

    const val HOST_KEY = "beans.lxsync.host"
    const val ENABLED_KEY = "beans.lxsync.enabled"
    private const val AUTH_KEYS_KEY = "beans.lxsync.authKeys"

    private val _status = MutableStateFlow(SyncStatus())
    val status: StateFlow<SyncStatus> = _status.asStateFlow()

    private val _needCode = MutableStateFlow(false)
    val needCode: StateFlow<Boolean> = _needCode.asStateFlow()

    val host: String get() = Prefs.string(HOST_KEY) ?: ""
    val enabled: Boolean get() = Prefs.bool(ENABLED_KEY, false)

    /**
     * Sync needs a logged-in account, so without one it also turns the enabled flag off, and later
     * starts stay idle until the flag is turned on again.
     */
    fun start() {
        // 未登录账号时关闭同步
        if (AccountManager.account.value == null) {
            if (enabled) Prefs.putBool(ENABLED_KEY, false)
            return
        }
        if (enabled && host.isNotEmpty()) connect(host, null)
    }

    fun reconnect() {
        if (host.isNotEmpty()) {
            Prefs.putBool(ENABLED_KEY, true)
            connect(host, null)
        }
    }

    /** 系统网络恢复通知（未连接且没有 socket 时才重连） */
    fun onNetworkAvailable() {
        // netFailures is reset only here and in the finished handler, and only when no socket
        // exists and the status is not connected, so a live or opening connection is not torn
        // down.
        if (AccountManager.account.value != null && enabled && host.isNotEmpty()) {
            if (!_status.value.connected && socket == null) {
                netFailures = 0
                connect(host, null)
            }
        }
    }

    fun setEnabled(on: Boolean) {
        Prefs.putBool(ENABLED_KEY, on)
        // With an empty or invalid host, connect does not open anything and only sets the
        // invalid-address status.
        if (on) connect(host, null) else disconnect()
    }

    /** 返回错误信息（null=成功） */
    fun saveHost(raw: String): String? {
        val h = normalizeHost(raw) ?: return "地址需要以「http://」或「https://」开头！"
        if (h != host) {
            Prefs.putString(HOST_KEY, h)
            // An unchanged host is neither saved again nor reconnected.
            if (enabled) connect(h, null)
        }
        return null
    }

    fun connectWithCode(rawHost: String, code: String) {
        // An invalid rawHost leaves the stored host as it was, and connect then uses that older
        // value.
        normalizeHost(rawHost)?.let { Prefs.putString(HOST_KEY, it) }
        Prefs.putBool(ENABLED_KEY, true)
        _needCode.value = false
        connect(host, code)
    }

    fun submitCode(code: String) {
        _needCode.value = false
        connect(host, code)
    }

    fun dismissCode() {
        _needCode.value = false
    }

    /** 同步模式弹窗的结果 */
    fun answerMode(mode: String) {
        // Completing the deferred lets the suspended askSyncMode return this mode to the server.
        _modeRequest.value?.result?.complete(mode)
        _modeRequest.value = null
    }

    /** 手动断开（不再重连） */
    fun disconnect() {
        synchronized(lock) {
            // Bumping connectId makes any connect coroutine or reconnect delay still running drop
            // its result.
            connectId++
            reconnectJob?.cancel()
            netRetryJob?.cancel()
            // closeSocketLocked clears socket before closing, so the later onClosed callback fails
            // its identity check and cannot schedule a reconnect.
            closeSocketLocked(CLOSE_NORMAL)
            failedNum = 0
        }
        _status.value = SyncStatus(false, "")
    }

    fun forgetKeys() {
        Prefs.remove(AUTH_KEYS_KEY)
    }

    // ---------- 地址 ----------

    private fun normalizeHost(raw: String): String? {
        val h = raw.trim()
        // Scheme check is case-insensitive and needs at least one non-space character after "://".
        if (!h.matches(Regex("^https?://\\S+", RegexOption.IGNORE_CASE))) return null
        return if (h.endsWith("/")) h.dropLast(1) else h
    }

    private data class HostInfo(val httpBase: String, val wsBase: String)

    private fun parseHost(href: String): HostInfo {
        val secure = href.startsWith("https:", true)
        val rest = href.substringAfter("://")
        return HostInfo(
            httpBase = (if (secure) "https" else "http") + "://" + rest,
            wsBase = (if (secure) "wss" else "ws") + "://" + rest,
        )
    }

    // ---------- 连接管理 ----------

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(4))
    /**
     * A read timeout of 0 disables it; a quiet socket is detected by the 35-second watchdog
     * instead.
     */
    private val wsClient: OkHttpClient = Http.client.newBuilder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .connectTimeout(20, TimeUnit.SECONDS)
        .build()
    private val httpClient: OkHttpClient = Http.withTimeout(10)

    private val lock = Any()
    /**
     * Generation counter; each connect or disconnect increments it, and async work compares its
     * captured value against it.
     */
    private var connectId = 0
    private var socket: WebSocket? = null
    private var hostInfo: HostInfo? = null
    private var keyInfo: KeyInfo? = null
    private var failedNum = 0
    private var reconnectJob: Job? = null
    private var netRetryJob: Job? = null
    private var netFailures = 0
    private var watchdogJob: Job? = null

    /**
     * Runs the handshake in scope; the socket is opened only if no newer connect or disconnect
     * happened meanwhile.
     */
    private fun connect(rawHost: String, code: String?) {
        val href = normalizeHost(rawHost)
        if (href == null) {
            _status.value = SyncStatus(false, "同步服务地址无效")
            return
        }
        val id = synchronized(lock) {
            connectId++
            reconnectJob?.cancel()
            closeSocketLocked(CLOSE_NORMAL)
            // A fresh connect restarts the reconnect backoff count.
            failedNum = 0
            connectId
        }
        _status.value = SyncStatus(false, "正在连接…")
        scope.launch {
            try {
                val info = parseHost(href)
                val (_, idText) = httpGet("${info.httpBase}/id")
                // A reply without the prefix, such as an HTML page from a wrong address, fails the
                // connect.
                if (!idText.startsWith(ID_PREFIX)) throw SyncException("同步服务连接失败")
                val serverId = idText.removePrefix(ID_PREFIX)
                val key = if (code != null) codeAuth(info, serverId, code) else keyAuth(info, serverId)
                synchronized(lock) {
                    // A newer attempt has replaced this one, so its keys are thrown away without
                    // touching shared state.
                    if (id != connectId) return@launch
                    hostInfo = info
                    keyInfo = key
                }
                openSocket(id)
            } catch (e: CancellationException) {
                // Rethrown so that cancelling scope still stops the coroutine.
                throw e
            } catch (e: SyncException) {
                if (synchronized(lock) { id != connectId }) return@launch
                // Auth failures marked askCode raise needCode so the UI can ask for a connection
                // code.
                if (e.askCode) _needCode.value = true
                _status.value = SyncStatus(false, e.message ?: "")
            } catch (e: Exception) {
                if (synchronized(lock) { id != connectId }) return@launch
                _status.value = SyncStatus(false, "同步服务连接失败")
            }
        }
    }

    // ---------- HTTP 握手 ----------

    private suspend fun httpGet(url: String, headers: Map<String, String> = emptyMap()): Pair<Int, String> {
        val r = Http.get(url, headers, httpClient)
        return r.code to r.text
    }

    /** 设备名：「品牌 型号」，首字母大写，带 tuoz1Music 前缀 */
    private fun deviceName(): String {
        val brand = Build.MANUFACTURER ?: ""
        val model = Build.MODEL ?: "Unknown"
        // Avoids a repeated brand when the model already starts with it, ignoring case: brand
        // "Xiaomi" with model "Xiaomi 13" stays "Xiaomi 13".
        val combined = if (model.startsWith(brand, true)) model else "$brand $model"
        val name = combined.replaceFirstChar { it.uppercase() }
        return "tuoz1Music $name"
    }

    /** 首次连接：连接码认证 */
    private suspend fun codeAuth(info: HostInfo, serverId: String, code: String): KeyInfo {
        // The first 16 lowercase hex chars of the code's MD5 are used as raw ASCII bytes, a
        // 16-byte AES-128 key; Base64 here only matches aesEncrypt, which decodes it back.
        val codeKey = md5Hex(code).substring(0, 16)
            .toByteArray(Charsets.US_ASCII)
            .let { Base64.encodeToString(it, Base64.NO_WRAP) }
        // A new RSA pair is made on each code login; the server encrypts its reply to the public
        // key, and the private key exists only in this call.
        val keyGen = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }
        val keyPair = keyGen.generateKeyPair()
        val publicKey = Base64.encodeToString(keyPair.public.encoded, Base64.NO_WRAP)
        val message = aesEncrypt(
            "$AUTH_MSG\n$publicKey\n${deviceName()}\nlx_music_mobile", codeKey
        )
        val (status, text) = httpGet("${info.httpBase}/ah", mapOf("m" to message))
        if (text == "Blocked IP") throw SyncException("当前设备的 IP 已被服务端封禁！")
        // A wrong code shows as the "Auth failed" body or any non-200 status, and both ask for the
        // code again.
        if (text == "Auth failed" || status != 200) throw SyncException("连接码无效", askCode = true)
        // The OAEP parameters name SHA-1 for both the digest and MGF1 explicitly, so the padding
        // does not depend on provider defaults.
        val raw = Cipher.getInstance("RSA/ECB/OAEPWithSHA-1AndMGF1Padding").run {
            init(
                Cipher.DECRYPT_MODE, keyPair.private,
                OAEPParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
            )
            doFinal(Base64.decode(text, Base64.DEFAULT))
        }
        val obj = LxMusicInfo.json.parseToJsonElement(String(raw)).jsonObject
        val keyInfo = KeyInfo(
            clientId = obj.str("clientId") ?: throw SyncException("认证返回数据无效", false),
            key = obj.str("key") ?: throw SyncException("认证返回数据无效", false),
            serverName = obj.str("serverName") ?: "",
        )
        // Stored JSON that cannot be read is treated as an empty map, and saving replaces it, so
        // keys for other servers are lost in that case.
        val map = (Prefs.string(AUTH_KEYS_KEY)?.let {
            runCatching {
                Prefs.json.decodeFromString(MapSerializer(String.serializer(), KeyInfo.serializer()), it)
            }.getOrNull()
        } ?: emptyMap()).toMutableMap()
        // Keyed by server id, so one device keeps a separate key for each server and a new code
        // login replaces the old entry.
        map[serverId] = keyInfo
        Prefs.putString(
            AUTH_KEYS_KEY,
            Prefs.json.encodeToString(MapSerializer(String.serializer(), KeyInfo.serializer()), map)
        )
        return keyInfo
    }

    /** 后续连接：密钥校验 */
    private suspend fun keyAuth(info: HostInfo, serverId: String): KeyInfo {
        val key = (Prefs.string(AUTH_KEYS_KEY)?.let {
            runCatching {
                Prefs.json.decodeFromString(MapSerializer(String.serializer(), KeyInfo.serializer()), it)
            }.getOrNull()
        })?.get(serverId) ?: throw SyncException("首次连接需要输入连接码", askCode = true)
        val message = aesEncrypt("$AUTH_MSG${deviceName()}", key.key)
        val (status, text) = httpGet(
            "${info.httpBase}/ah", mapOf("i" to key.clientId, "m" to message)
        )
        if (text == "Blocked IP") throw SyncException("当前设备的 IP 已被服务端封禁！")
        if (status != 200) throw SyncException("连接码已失效，请重新输入", askCode = true)
        // A reply that fails to decode or decrypt is counted as an invalid key rather than a
        // network error.
        val decoded = runCatching { aesDecrypt(text, key.key) }.getOrNull()
        if (decoded != HELLO) throw SyncException("连接码已失效，请重新输入", askCode = true)
        return key
    }

    // ---------- WebSocket ----------

    private fun openSocket(id: Int) {
        // Reads host and key under lock and stops if this attempt is stale or either value has not
        // been set.
        val (info, key) = synchronized(lock) {
            if (id != connectId) return
            (hostInfo ?: return) to (keyInfo ?: return)
        }
        val connectBody = aesEncrypt(MSG_CONNECT, key.key)
        // Base64 output can hold +, / and =, so both query values are URL-encoded.
        val url = "${info.wsBase}/socket?i=${enc(key.clientId)}&t=${enc(connectBody)}"
        // Incremental actions are ignored until the server sends list_sync_finished on this
        // socket.
        listReady = false
        val ws = wsClient.newWebSocket(
            Request.Builder().url(url).build(),
            object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    if (isCurrent(webSocket)) resetWatchdog(webSocket)
                }

                override fun onMessage(webSocket: WebSocket, text: String) {
                    if (!isCurrent(webSocket)) return
                    resetWatchdog(webSocket)
                    // "cg_" 前缀表示 gzip 压缩帧
                    val msg = runCatching {
                        // Compressed frames carry "cg_" then Base64 gzip; frames that fail to
                        // parse are dropped silently.
                        val raw = if (text.startsWith("cg_")) gunzip(text.substring(3)) else text
                        LxMusicInfo.json.parseToJsonElement(raw).jsonObject
                    }.getOrNull() ?: return
                    handleMessage(webSocket, msg)
                }

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                    // Answers the server's close frame with the same code so OkHttp can finish
                    // closing and call onClosed.
                    webSocket.close(code, null)
                }

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
                    onSocketEnd(webSocket, code)
                }

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    // Transport failure is reported as 1006, which is neither 1000 nor 4100, so it
                    // leads to a reconnect while sync stays enabled.
                    onSocketEnd(webSocket, 1006)
                }
            }
        )
        synchronized(lock) {
            // If connect or disconnect ran while the socket was being created, the new socket is
            // cancelled at once.
            if (id == connectId) socket = ws else ws.cancel()
        }
    }

    private fun isCurrent(ws: WebSocket) = synchronized(lock) { socket === ws }

    private fun onSocketEnd(ws: WebSocket, code: Int) {
        val shouldReconnect = synchronized(lock) {
            // Only the current socket's end is handled; sockets already replaced or closed locally
            // are ignored.
            if (socket !== ws) return
            socket = null
            // Reconnect unless the close was normal, the failure code, or sync is now disabled.
            code != CLOSE_NORMAL && code != CLOSE_FAILED && enabled
        }
        cleanupSession()
        if (shouldReconnect) {
            scheduleReconnect()
        } else {
            _status.value = SyncStatus(
                false, if (code == CLOSE_FAILED) "同步失败，请重新开关同步" else "已断开"
            )
        }
    }

    private fun cleanupSession() {
        listReady = false
        LocalLibraryStore.setActionListener(null)
        outbox?.close()
        outbox = null
        watchdogJob?.cancel()
        // Local calls still waiting fail with "destroy" instead of hanging until their 2-minute
        // timeout.
        pending.values.forEach { it.completeExceptionally(Exception("destroy")) }
        pending.clear()
        // A mode dialog still open is answered with "cancel" so askSyncMode returns.
        _modeRequest.value?.result?.complete("cancel")
        _modeRequest.value = null
    }

    /**
     * The caller must hold lock; clearing socket first makes every listener callback for the old
     * socket a no-op.
     */
    private fun closeSocketLocked(code: Int) {
        val ws = socket ?: return
        socket = null
        ws.close(code, null)
        cleanupSession()
    }

    /** 重连退避：2s + 每 2 次失败 +3s（封顶 30s），不设次数上限 */
    private fun scheduleReconnect() {
        val (id, wait) = synchronized(lock) {
            failedNum += 1
            // Wait is 2000 + (failedNum / 2) × 3000 ms using integer division: attempt 1 waits 2s,
            // 2 and 3 wait 5s, 4 waits 8s; from attempt 20 on it stays at 30s.
            connectId to minOf(2000L + (failedNum / 2) * 3000L, 30000L)
        }
        _status.value = SyncStatus(false, "正在重连…（${failedNum}）")
        // Reconnects reuse the saved hostInfo and keyInfo and skip the HTTP handshake; openSocket
        // compares id with connectId, so a connect or disconnect during the wait makes this a
        // no-op.
        reconnectJob = scope.launch {
            delay(wait)
            // Id is read after the delay; cancelling during the delay skips opening.
            openSocket(id)
        }
    }

    /** 看门狗：收到任意消息即刷新，超时未收到则关闭连接 */
    private fun resetWatchdog(ws: WebSocket) {
        watchdogJob?.cancel()
        watchdogJob = scope.launch {
            delay(35000)
            // 35 seconds with no frame from the server closes the socket, but only if it is still
            // the current one.
            if (isCurrent(ws)) ws.close(CLOSE_NORMAL, null)
        }
    }

    // ---------- 协议帧 ----------

    private fun send(ws: WebSocket, obj: JsonObject) {
        val text = obj.toString()
        // Frames longer than 1024 chars are gzip-compressed and Base64-encoded behind "cg_",
        // matching what onMessage accepts.
        ws.send(if (text.length > 1024) "cg_" + gzip(text) else text)
    }

    private fun handleMessage(ws: WebSocket, msg: JsonObject) {
        val name = msg.str("name") ?: return
        // A non-empty path marks a call from the server; a frame without one is a reply to one of
        // this client's calls.
        val path = msg["path"] as? JsonArray
        if (path != null && path.isNotEmpty()) {
            // 服务端调用：在协程中处理，不阻塞消息循环
            val fn = (path.last() as? JsonPrimitive)?.content ?: return
            val data = msg["data"] as? JsonArray ?: JsonArray(emptyList())
            scope.launch {
                val reply = try {
                    val result = handleCall(fn, data)
                    buildJsonObject {
                        // The reply echoes the request name, which the server uses to match it,
                        // with either data or an error text.
                        put("name", name)
                        put("data", result ?: JsonNull)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    buildJsonObject {
                        put("name", name)
                        put("error", e.message ?: "")
                    }
                }
                // The reply is dropped if the socket was replaced while the handler ran.
                if (isCurrent(ws)) send(ws, reply)
            }
        } else {
            // 本端方法响应
            val deferred = pending.remove(name) ?: return
            // An error field fails the waiting call; otherwise it gets data, which is null when
            // the field is missing.
            msg.str("error")?.let { deferred.completeExceptionally(Exception(it)) }
                ?: deferred.complete(msg["data"])
        }
    }

    /**
     * Waiting local calls, keyed by their unique frame name and removed on reply, timeout or
     * session cleanup.
     */
    private val pending = ConcurrentHashMap<String, CompletableDeferred<JsonElement?>>()

    /** 请求-响应调用，单次 2 分钟超时 */
    private suspend fun call(fn: String, args: Array<JsonElement>): JsonElement? {
        val ws = synchronized(lock) { socket } ?: throw Exception("destroy")
        // The name is fn plus a random 10-digit number, such as "onListSyncAction__4821934410", so
        // concurrent calls to one function get different reply keys.
        val name = "${fn}__${Random.nextLong(1_000_000_000L, 9_999_999_999L)}"
        val deferred = CompletableDeferred<JsonElement?>()
        // Registered before sending so a fast reply is not missed.
        pending[name] = deferred
        send(
            ws, buildJsonObject {
                put("name", name)
                put("path", JsonArray(listOf(JsonPrimitive(fn))))
                put("data", JsonArray(args.toList()))
            }
        )
        return try {
            // On timeout withTimeout throws, and finally still removes the pending entry.
            withTimeout(CALL_TIMEOUT_MS) { deferred.await() }
        } finally {
            pending.remove(name)
        }
    }

    /** 处理服务端回调 */
    private suspend fun handleCall(fn: String, data: JsonArray): JsonElement? = when (fn) {
        "list_sync_get_sync_mode" -> askSyncMode().let { JsonPrimitive(it) }
        "getEnabledFeatures" -> {
            // Reads the features object from the second argument; only list == 1 turns on list
            // sync with snapshots kept, otherwise the reply is an empty object.
            val features = data.getOrNull(1) as? JsonObject
            buildJsonObject {
                if ((features?.get("list") as? JsonPrimitive)?.intOrNull == 1) {
                    put(
                        "list", buildJsonObject { put("skipSnapshot", false) }
                    )
                }
            }
        }
        "finished" -> {
            // The server's finished call marks the session usable, so backoff counters reset and
            // the status changes to connected.
            synchronized(lock) { failedNum = 0 }
            netFailures = 0
            _status.value = SyncStatus(true, "已连接")
            ToastCenter.show("歌单同步已连接")
            null
        }
        "list_sync_finished" -> {
            onListReady()
            null
        }
        "onListSyncAction" -> {
            // Actions that arrive before list_sync_finished, or that are not objects, are dropped.
            if (listReady) data.getOrNull(0)?.let {
                (it as? JsonObject)?.let { act -> LocalLibraryStore.applyRemoteAction(act) }
            }
            null
        }
        "list_sync_get_list_data" -> LocalLibraryStore.listData()
        "list_sync_set_list_data" -> {
            (data.getOrNull(0) as? JsonObject)?.let { LocalLibraryStore.overwriteFromRemote(it) }
            null
        }
        "list_sync_get_md5" -> md5Hex(LocalLibraryStore.listData().toString()).let {
            JsonPrimitive(it)
        }
        else -> throw Exception("$fn is not defined")
    }

    /** 首次同步模式选择请求：UI 通过 answerMode 回填结果 */
    class ModeRequest(val serverName: String, val result: CompletableDeferred<String>)

    private val _modeRequest = MutableStateFlow<ModeRequest?>(null)
    val modeRequest: StateFlow<ModeRequest?> = _modeRequest.asStateFlow()

    private suspend fun askSyncMode(): String {
        // 登录了账号就固定用合并模式，不弹选择
        if (AccountManager.account.value != null) {
            BeansLogger.log("首次同步：账号模式自动选择「远程列表 合并 本机列表」", LogLevel.INFO)
            return "merge_remote_local"
        }
        val req = ModeRequest(keyInfo?.serverName ?: "", CompletableDeferred())
        _modeRequest.value = req
        /**
         * Waits up to 115 seconds; a timeout or any failure counts as "cancel".
         */
        val mode = runCatching { withTimeout(115_000) { req.result.await() } }
            .getOrDefault("cancel")
        /**
         * Clears the dialog only if a newer request has not replaced it.
         */
        if (_modeRequest.value === req) _modeRequest.value = null
        /**
         * Cancelling throws, and the server receives an error reply instead of a mode.
         */
        if (mode == "cancel") throw Exception("cancel")
        return mode
    }

    // ---------- 列表同步 ----------

    /** list_sync_finished 之后才处理增量 */
    @Volatile private var listReady = false
    /**
     * Unbounded queue of local store actions; closing it ends the push loop.
     */
    private var outbox: Channel<JsonObject>? = null
    /** 串行执行列表操作 */
    private val listQueue = Mutex()

    private fun onListReady() {
        listReady = true
        // UNLIMITED means trySend from the store listener does not suspend or drop actions while
        // the loop is busy.
        val ch = Channel<JsonObject>(Channel.UNLIMITED)
        outbox?.close()
        outbox = ch
        LocalLibraryStore.setActionListener { ch.trySend(it) }
        scope.launch {
            // 依次把本机改动推送给服务端
            for (action in ch) {
                // The mutex makes each action wait for the server's reply before the next one is
                // sent.
                listQueue.withLock {
                    try {
                        call("onListSyncAction", arrayOf(action))
                    } catch (e: Exception) {
                        // A failed push is skipped so the loop keeps going; the exception is
                        // rethrown only once the coroutine is cancelled.
                        if (!isActive) throw e
                    }
                }
            }
        }
    }

    private fun enc(s: String): String = URLEncoder.encode(s, "UTF-8")

    /**
     * 32 lowercase hex chars; the string is hashed as UTF-8 bytes.
     */
    fun md5Hex(s: String): String = MessageDigest.getInstance("MD5")
        .digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    // ---------- 加解密 ----------

    fun aesEncrypt(text: String, b64Key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(Base64.decode(b64Key, Base64.DEFAULT), "AES")
        )
        return Base64.encodeToString(cipher.doFinal(text.toByteArray()), Base64.NO_WRAP)
    }

    fun aesDecrypt(b64: String, b64Key: String): String {
        val cipher = Cipher.getInstance("AES/ECB/PKCS5Padding")
        cipher.init(
            Cipher.DECRYPT_MODE,
            SecretKeySpec(Base64.decode(b64Key, Base64.DEFAULT), "AES")
        )
        // Throws on a wrong key, bad padding or bad Base64; keyAuth catches this and treats it as
        // an invalid key.
        return String(cipher.doFinal(Base64.decode(b64, Base64.DEFAULT)))
    }

    private fun gzip(text: String): String {
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { it.write(text.toByteArray()) }
        return Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
    }

    private fun gunzip(b64: String): String = GZIPInputStream(
        ByteArrayInputStream(Base64.decode(b64, Base64.DEFAULT))
    ).use { String(it.readBytes()) }

    // ---------- 存储 ----------

    @Serializable data class KeyInfo(val clientId: String, val key: String, val serverName: String = "")

    /**
     * askCode tells connect whether to raise needCode along with showing the message.
     */
    private class SyncException(message: String, val askCode: Boolean = false) : Exception(message)
}
