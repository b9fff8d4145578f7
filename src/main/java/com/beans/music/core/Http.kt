/*
 * Sends every request through one shared OkHttp client and returns the reply as an HttpResult read
 * whole into memory. get and postRaw build a Request and pass it to execute. execute moves to the
 * IO dispatcher, waits on the call through Call.await, and copies the status, text, bytes,
 * Set-Cookie values and headers before closing the response. noRedirectClient and withTimeout
 * derive from the shared client, so they keep its interceptor and timeouts, and beans.stub
 * rerouting applies to them too.
 */
package com.beans.music.core

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * One HTTP reply read whole. A non-2xx status is a result, not an exception; only a network
 * failure throws.
 */
class HttpResult(
    val code: Int,
    val text: String,
    val body: ByteArray,
    val setCookies: List<String>,
    val headers: Map<String, List<String>> = emptyMap(),
) {
    /**
     * 2xx only, so a 3xx returned by noRedirectClient counts as not ok.
     */
    val ok: Boolean get() = code in 200..299

    /**
     * Matches the header name case-insensitively and returns the first value of the first match,
     * or null.
     */
    fun header(name: String): String? =
        headers.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
}

/**
 * 全局 HTTP：所有请求共用一个连接池。
 *
 * When the system property `beans.stub` holds a base URL, every request for a host that is not
 * this machine goes there instead, with the original host as the first path segment
 * (`https://c.y.qq.com/a?b` → `<stub>/c.y.qq.com/a?b`).
 */
object Http {
    /**
     * Read again on each request, so changing the property takes effect without rebuilding a
     * client. Trailing slashes are trimmed, and an empty value turns stubbing off.
     */
    private val stubBase: String? get() = System.getProperty("beans.stub")?.trimEnd('/')?.takeIf { it.isNotEmpty() }

    /**
     * Compares the host text only.
     */
    private fun isLoopback(host: String): Boolean =
        host == "localhost" || host.startsWith("127.") || host == "::1" || host == "[::1]"

    /** The URL a request for [url] really goes to: itself, or its `beans.stub` form. */
    fun stubbed(url: String): String {
        val base = stubBase ?: return url
        // ws and wss become http and https only so the URL parser accepts them; the result always
        // starts with the stub base. An unparsable URL is returned unchanged.
        val u = runCatching { url.replaceFirst("wss://", "https://").replaceFirst("ws://", "http://").toHttpUrl() }
            .getOrNull() ?: return url
        // Loopback hosts are never rewritten, so a stub on this machine does not reroute its own
        // requests.
        if (isLoopback(u.host)) return url
        val query = u.encodedQuery?.let { "?$it" }.orEmpty()
        return "$base/${u.host}${u.encodedPath}$query"
    }

    private val stubInterceptor = Interceptor { chain ->
        val req = chain.request()
        val target = stubbed(req.url.toString())
        // Unchanged URLs pass straight through. Rewritten ones carry the original host in
        // X-Original-Host.
        if (target == req.url.toString()) chain.proceed(req)
        else chain.proceed(req.newBuilder().url(target).header("X-Original-Host", req.url.host).build())
    }

    /**
     * 15 s to connect and 20 s per read. There is no overall call timeout unless withTimeout sets
     * one.
     */
    val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(stubInterceptor)
        .build()

    /**
     * Returns 3xx replies as results, so callers can read Location and Set-Cookie from them.
     */
    val noRedirectClient: OkHttpClient = client.newBuilder()
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    /**
     * Builds a new client on each call, sharing the base client's pool and interceptor. seconds
     * bounds both the whole call and each read.
     */
    fun withTimeout(seconds: Long): OkHttpClient = client.newBuilder()
        .callTimeout(seconds, TimeUnit.SECONDS)
        .readTimeout(seconds, TimeUnit.SECONDS)
        .build()

    suspend fun get(url: String, headers: Map<String, String> = emptyMap(), client: OkHttpClient = this.client): HttpResult =
        execute(Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.build(), client)

    suspend fun postRaw(
        url: String,
        body: String,
        contentType: String,
        headers: Map<String, String> = emptyMap(),
        client: OkHttpClient = this.client,
    ): HttpResult = execute(
        Request.Builder().url(url).post(body.toRequestBody(contentType.toMediaType()))
            .apply { headers.forEach { (k, v) -> header(k, v) } }.build(),
        client,
    )

    suspend fun execute(req: Request, client: OkHttpClient = this.client): HttpResult = withContext(Dispatchers.IO) {
        // use closes the response once the body has been read. The bytes are read once and decoded
        // with the declared charset, or UTF-8 if none is declared.
        client.newCall(req).await().use { resp ->
            val bytes = resp.body.bytes()
            HttpResult(
                code = resp.code,
                text = String(bytes, resp.body.contentType()?.charset() ?: Charsets.UTF_8),
                body = bytes,
                setCookies = resp.headers("Set-Cookie"),
                headers = resp.headers.toMultimap(),
            )
        }
    }
}

/** Runs the call on OkHttp's dispatcher; cancelling the coroutine cancels the call. */
suspend fun Call.await(): Response = suspendCancellableCoroutine { cont ->
    cont.invokeOnCancellation { runCatching { cancel() } }
    // Resumes from OkHttp's callback thread.
    enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {
            // A failure after cancellation is not resumed, since the continuation has already
            // finished.
            if (!cont.isCancelled) cont.resumeWithException(e)
        }

        override fun onResponse(call: Call, response: Response) {
            // The response passes to the caller, which must close it; execute does this with use.
            cont.resume(response)
        }
    })
}
