/*
 * Posts a JSON body to a path on the account server with a 20-second timeout. It retries once on a
 * backup host when the primary host cannot be reached. Connection, parse and not-ok failures
 * become AccountException.
 */
package com.beans.music.account

import com.beans.music.core.Http

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

import javax.net.ssl.SSLHandshakeException

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONObject

/**
 * The request is built by a local function so the same path and body can be re-sent to a different
 * base.
 */
private suspend fun post(path: String, body: JSONObject): JSONObject {
    fun req(base: String): Request = Request.Builder()
        .url("$base$path")
        .post(body.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
        .build()

    val r = try {
        Http.execute(req(AccountManager.server), Http.withTimeout(20L))
    } catch (e: Exception) {
        // 主机连接失败 → 自动切到备用主机再试一次
        val isDnsOrConnect = e is UnknownHostException
            || e is ConnectException
            || e is NoRouteToHostException
            || e is SSLHandshakeException
            || (e is SocketTimeoutException && e.message?.contains("connect", true) == true)
        // Falls back only when the configured server is the primary host and the error is a DNS,
        // connect, TLS handshake or connect-phase timeout. A timeout whose message lacks "connect"
        // is reported directly.
        if (AccountManager.server == "https://api.example:8443" && isDnsOrConnect) {
            try {
                Http.execute(req("https://fallback.example:9528"), Http.withTimeout(20L))
            } catch (e2: Exception) {
                throw AccountManager.AccountException("连不上账号服务器，请检查网络")
            }
        } else {
            throw AccountManager.AccountException("连不上账号服务器，请检查网络")
        }
    }

    // A body that isn't a JSON object gets the not-enabled message on 404 or 401. Any other
    // status, such as 500, is shown in the message text.
    val json = runCatching { JSONObject(r.text) }.getOrNull()
        ?: throw AccountManager.AccountException(
            if (r.code == 404 || r.code == 401)
                "账号服务还没开通（服务器需要更新）"
            else
                "账号服务器返回异常（${r.code}）"
        )

    // Valid JSON still fails unless "ok" is true, and a missing "ok" counts as false. The server's
    // message and status code are used, or a generic text when the message is empty.
    if (!json.optBoolean("ok")) {
        throw AccountManager.AccountException(
            json.optString("message").ifEmpty { "操作失败（${r.code}）" },
            r.code
        )
    }
    return json
}
