/*
 * Hosts one script source inside a QuickJS context. initialize installs a single native bridge
 * function, evaluates a prelude that builds the lx API on top of it, then runs the script. Host
 * calls enter through the prelude's __lx_dispatch, either directly or as an invoke whose answer
 * later arrives through the native result op and completes a deferred in pending. Network requests
 * run on an IO scope, and their replies, like timer firings, are posted back as dispatch events on
 * the runner's executor. destroy closes the context, cancels that scope and releases waiting
 * invokes with null.
 */
package com.beans.music.source

import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.whl.quickjs.wrapper.JSCallFunction
import com.whl.quickjs.wrapper.QuickJSContext
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.HexFormat
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.json.JSONTokener

/**
 * 一个 LX 脚本源的 QuickJS 运行时：给脚本 `lx` 全局（EVENT_NAMES、on、send、request、utils、version、env、
 * currentScriptInfo）、console、定时器和 invoke 派发。进出脚本的调用都在 [LXScriptSourceRunner.executor]
 * 这一条线程上；网络请求在 IO 线程做完，再投回这条线程回调脚本。
 */
class LXScriptRuntime(val sourceID: String, private val name: String) {
    /**
     * Null before initialize and after destroy; isAlive and every dispatch go through it.
     */
    private var context: QuickJSContext? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Invokes awaiting the script's result op, keyed by id; the suspending caller writes entries
     * and the native bridge removes them.
     */
    private val pending = ConcurrentHashMap<Int, CompletableDeferred<Any?>>()
    private val ids = AtomicInteger()

    /** 已初始化且还没销毁。 */
    val isAlive: Boolean get() = context != null

    /** 脚本 inited 时声明的平台代码 → 音质；还没 inited 为 null。 */
    @Volatile var initedSources: Map<String, List<String>>? = null
        private set

    /** 建上下文、装好宿主 API 并执行脚本；脚本抛错返回 false。 */
    fun initialize(source: ThirdPartySource, script: String): Boolean = try {
        val ctx = QuickJSContext.create().also { context = it }
        // The single host entry point; the prelude captures it and deletes the global, so the
        // loaded script reaches the host only through the lx API, console and timers.
        ctx.getGlobalObject().setProperty("__lx_native", JSCallFunction { args -> native(args) })
        // The header tags plus name and the full script text become lx.currentScriptInfo; the
        // source's name overrides any @name tag.
        val info = JSONObject(ThirdPartySourceImportParser.headerTags(script)).put("name", source.name).put("rawScript", script)
        // The info JSON is made ASCII-only, then spliced into the prelude text in place of
        // __INFO__, where it evaluates as an object literal.
        ctx.evaluate(PRELUDE.replace("__INFO__", asciiJson(info.toString())), "lx-prelude.js")
        ctx.evaluate(script, "$name.js")
        true
    } catch (t: Throwable) {
        BeansLogger.log("第三方脚本初始化失败（$name）：${t.message}", LogLevel.WARN)
        false
    }

    fun destroy() {
        // Completing the pending deferreds with null lets any invokeRequest still waiting return
        // null at once instead of at its timeout.
        context?.destroy()
        context = null
        scope.cancel()
        pending.values.forEach { it.complete(null) }
    }

    /** 把事件（JSON 文本）交给脚本；脚本没处理或出错返回 false。 */
    suspend fun dispatch(event: String, json: String): Boolean = withContext(LXScriptSourceRunner.dispatcher) { dispatchNow(event, json) }

    /** 发一次 invoke 并等脚本回结果；派发失败、脚本报错或超时返回 null。 */
    suspend fun invokeRequest(payload: JSONObject, timeoutMs: Long): Any? {
        // The deferred is registered before the invoke starts, so a reply that arrives quickly
        // still finds it.
        val id = ids.incrementAndGet()
        val done = CompletableDeferred<Any?>().also { pending[id] = it }
        return try {
            // When invokeStarted reports false, nothing is awaited; otherwise the wait is capped
            // at timeoutMs and ends in null on expiry.
            if (invokeStarted(this, id, payload)) withTimeoutOrNull(timeoutMs) { done.await() } else null
        } finally {
            // The entry is removed on every exit path, including timeout and cancellation, so a
            // late result finds no entry and is dropped.
            pending.remove(id)
        }
    }

    private fun dispatchNow(event: String, json: String): Boolean = runCatching {
        // True only if the prelude's dispatcher returns exactly true; a missing context or
        // function gives false, and a thrown error is logged at DEBUG and also gives false.
        context?.getGlobalObject()?.getJSFunction("__lx_dispatch")?.call(event, json) == true
    }.onFailure { BeansLogger.log("第三方脚本事件 $event 出错（$name）：${it.message}", LogLevel.DEBUG) }.getOrDefault(false)

    /**
     * Fire-and-forget dispatch on the runner's executor, used for timer and response events so
     * script callbacks run on that thread.
     */
    private fun post(event: String, json: String) = LXScriptSourceRunner.executor.execute { dispatchNow(event, json) }

    /** 脚本经 `__lx_native(op, ...)` 调进来，参数都是字符串。 */
    private fun native(args: Array<out Any?>): Any? {
        // Nulls become empty strings; a[0] is the op name, and the prelude passes every further
        // argument as a string.
        val a = args.map { it?.toString().orEmpty() }
        when (a[0]) {
            "send" -> when (a[1]) {
                "inited" -> initedSources = JSONObject(a[2]).optJSONObject("sources")?.let { s ->
                    s.keySet().associateWith { k -> s.optJSONObject(k)?.optJSONArray("qualitys")?.map { it.toString() }.orEmpty() }
                } ?: emptyMap()
                "updateAlert" -> BeansLogger.log("第三方脚本有更新（$name）：${JSONObject(a[2]).optString("log")}", LogLevel.INFO)
            }
            "request" -> request(a[1], a[2], JSONObject(a[3]))
            "timer" -> LXScriptSourceRunner.executor.schedule({ post("timer", a[1]) }, a[2].toDouble().toLong(), TimeUnit.MILLISECONDS)
            "result" -> pending.remove(a[1].toInt())?.complete(JSONObject(a[2]).let { r ->
                if (r.optBoolean("ok")) r.opt("data") else null.also { BeansLogger.log("第三方脚本返回错误（$name）：${r.optString("error")}", LogLevel.DEBUG) }
            })
            "log" -> BeansLogger.log("[$name] ${a[2]}", LogLevel.valueOf(a[1]))
            "util" -> return util(a.drop(1))
        }
        return null
    }

    /** `lx.request`：经 core.Http 发出，回 `{statusCode, headers, body}`（JSON 正文已解析）或错误文本。 */
    private fun request(id: String, url: String, o: JSONObject) {
        // Runs on the IO scope, so the bridge returns to the script at once, and the outcome
        // arrives later as a response event carrying the same id.
        scope.launch {
            val reply = JSONObject().put("id", id.toInt())
            runCatching {
                val headers = o.optJSONObject("headers") ?: JSONObject()
                // Content-Type is looked up case-insensitively and is used only as the media type
                // of a raw body.
                val type = headers.keySet().firstOrNull { it.equals("Content-Type", true) }?.let { headers.getString(it) }
                val body = when {
                    // form wins over body; form values are stringified, and a body without
                    // Content-Type is sent as application/json.
                    o.has("form") -> o.getJSONObject("form").let { f -> FormBody.Builder().apply { f.keySet().forEach { add(it, f.get(it).toString()) } }.build() }
                    o.has("body") -> o.get("body").toString().toRequestBody((type ?: "application/json").toMediaType())
                    else -> null
                }
                // The method defaults to get and is upper-cased; OkHttp rejects a body on GET or a
                // missing body on POST, which lands in the err branch.
                val req = Request.Builder().url(url).method(o.optString("method", "get").uppercase(), body)
                    .apply { headers.keySet().forEach { header(it, headers.get(it).toString()) } }.build()
                // Milliseconds are rounded up to whole seconds, so 1500 gives 2 and the default
                // 15000 gives 15.
                Http.execute(req, Http.withTimeout((o.optLong("timeout", 15_000) + 999) / 1000))
            }.onSuccess { r ->
                val text = r.text.trim()
                // Only text that starts like JSON is parsed; if parsing fails, the raw text is
                // sent as the body instead.
                val parsed = if (text.startsWith("{") || text.startsWith("[")) runCatching { JSONTokener(text).nextValue() }.getOrNull() else null
                // Only the first value of each response header is kept.
                reply.put("resp", JSONObject().put("statusCode", r.code).put("body", parsed ?: r.text)
                    .put("headers", JSONObject(r.headers.mapValues { it.value.firstOrNull() })))
            }.onFailure { reply.put("err", it.message ?: it.toString()) }
            post("response", asciiJson(reply.toString()))
        }
    }

    /** `lx.utils`：md5、随机字节、buffer 编解码（字节以 hex 过边界）。 */
    private fun util(a: List<String>): String {
        // Bytes cross the JS boundary as lowercase hex, and the prelude's hex and bytes helpers
        // convert on its side.
        val hex = HexFormat.of()
        return when (a[0]) {
            "md5" -> hex.formatHex(MessageDigest.getInstance("MD5").digest(a[1].toByteArray()))
            "random" -> hex.formatHex(ByteArray(a[1].toInt()).also { SecureRandom().nextBytes(it) })
            "from" -> hex.formatHex(when (a[2]) {
                "hex" -> hex.parseHex(a[1])
                "base64" -> Base64.getDecoder().decode(a[1])
                "binary", "latin1" -> a[1].toByteArray(Charsets.ISO_8859_1)
                else -> a[1].toByteArray()
            })
            else -> hex.parseHex(a[1]).let { b ->
                when (a[2]) {
                    "hex" -> a[1]
                    "base64" -> Base64.getEncoder().encodeToString(b)
                    "binary", "latin1" -> String(b, Charsets.ISO_8859_1)
                    else -> String(b)
                }
            }
        }
    }

    companion object {
        /** 非 ASCII 字符转成 \uXXXX：仍是同一份 JSON，过 QuickJS 边界不走样。 */
        fun asciiJson(s: String): String = buildString { s.forEach { c -> if (c.code < 0x80) append(c) else append("\\u%04x".format(c.code)) } }

        /**
         * Runs once before the script, with __INFO__ replaced. Handlers, pending request callbacks
         * and timers live in closures, and one seq counter numbers both timers and requests. An
         * invoke wraps the request handler's result in a Promise, so plain values, promises and
         * thrown errors all end as a single result op.
         */
        private val PRELUDE = """
(function (g) {
  var N = g.__lx_native, handlers = {}, reqs = {}, timers = {}, seq = 0
  delete g.__lx_native
  var hex = b => Array.from(b, x => ((x & 255) + 256).toString(16).slice(1)).join('')
  var bytes = h => { var a = new Uint8Array(h.length / 2); for (var i = 0; i < a.length; i++) a[i] = parseInt(h.substr(i * 2, 2), 16); return a }
  var buf = (d, enc) => typeof d === 'string' ? bytes(N('util', 'from', d, enc || 'utf8')) : Uint8Array.from(d)
  var log = level => function () {
    N('log', level, Array.prototype.map.call(arguments, a => typeof a === 'object' ? JSON.stringify(a) : String(a)).join(' '))
  }
  g.console = { log: log('DEBUG'), info: log('INFO'), warn: log('WARN'), error: log('ERROR') }
  g.setTimeout = function (fn, ms) {
    var args = Array.prototype.slice.call(arguments, 2), id = ++seq
    timers[id] = () => fn.apply(null, args)
    N('timer', String(id), String(ms || 0))
    return id
  }
  g.clearTimeout = id => { delete timers[id] }
  g.lx = {
    EVENT_NAMES: { request: 'request', inited: 'inited', updateAlert: 'updateAlert' },
    version: '2.0.0', env: 'desktop', currentScriptInfo: __INFO__,
    on: (ev, fn) => { handlers[ev] = fn; return Promise.resolve() },
    send: (ev, data) => { N('send', ev, JSON.stringify(data === undefined ? null : data)); return Promise.resolve() },
    request: (url, opts, cb) => {
      if (typeof opts === 'function') { cb = opts; opts = {} }
      var id = ++seq
      reqs[id] = cb
      N('request', String(id), String(url), JSON.stringify(opts || {}))
      return () => { delete reqs[id] }
    },
    utils: {
      crypto: { md5: s => N('util', 'md5', String(s)), randomBytes: n => bytes(N('util', 'random', String(n))) },
      buffer: { from: buf, bufToString: (b, f) => N('util', 'str', hex(buf(b)), f || 'utf8') }
    }
  }
  g.__lx_dispatch = (ev, json) => {
    var d = JSON.parse(json), f
    if (ev === 'timer') { f = timers[d]; delete timers[d]; if (f) f(); return true }
    if (ev === 'response') {
      f = reqs[d.id]; delete reqs[d.id]
      if (f && d.err) f(new Error(d.err), null, null)
      else if (f) f(null, d.resp, d.resp.body)
      return true
    }
    if (ev === 'invoke') {
      f = handlers.request
      if (!f) return false
      var done = r => N('result', String(d.id), JSON.stringify(r))
      new Promise(res => res(f(d.payload))).then(v => done({ ok: true, data: v }), e => done({ ok: false, error: String((e && e.message) || e) }))
      return true
    }
    f = handlers[ev]
    if (!f) return false
    f(d)
    return true
  }
})(this)
"""
    }
}
