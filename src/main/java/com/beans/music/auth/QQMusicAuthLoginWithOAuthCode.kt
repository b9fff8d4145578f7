/*
 * Exchanges an authorization code from the official login page for music credentials through one
 * JSON POST, then rebuilds the cookie map, persists it with the nickname, and marks QQMusicAuth as
 * logged in. All work runs on Dispatchers.IO. Network failures become ApiException, and the outer
 * catch turns every exception into a displayable reason, so callers get null on success or a
 * message string. Cancellation is rethrown at both levels, so it is never reported as a login
 * failure. Profile and VIP fetches start on QQMusicAuth.scope only after cookies and login state
 * are set.
 */
package com.beans.music.auth

import com.beans.music.core.ApiException
import com.beans.music.core.BeansLogger
import com.beans.music.core.Http
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import com.beans.music.core.parseSetCookies
import java.io.IOException
import java.util.LinkedHashMap
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * 用官网登录页（y.qq.com）回跳的 OAuth 授权码换登录态（刷 cookies）。
 *
 * 调用 u.y.qq.com/cgi-bin/musicu.fcg 的 QQConnectLogin.LoginServer.QQLogin 接口，
 * 用官方登录页给的授权码 `code` 去换真正的音乐登录态：{musicid, musickey}。
 * 成功后把 musicid/musickey 落进 cookies（uin/musickey/qm_keyst/qqmusic_key），
 * 存 refresh 信息、持久化、登录态置真，并后台拉 VIP / profile。
 *
 * @return 失败时给出可展示的中文原因；成功返回 null。
 */
suspend fun QQMusicAuth.loginWithOAuthCode(code: String): String? = withContext(Dispatchers.IO) {
    try {
        // JSONObject.quote escapes the code and wraps it in quotes, so quotes or backslashes
        // inside the code cannot break the request JSON.
        val body = "{\"comm\":{\"g_tk\":5381,\"platform\":\"yqq\",\"ct\":24,\"cv\":0},\"req\":{\"module\":\"QQConnectLogin.LoginServer\",\"method\":\"QQLogin\",\"param\":{\"code\":${JSONObject.quote(code)}}}}"
        val resp = runCatching {
            Http.postRaw(
                "https://u.y.qq.com/cgi-bin/musicu.fcg",
                body,
                "application/json",
                headers = mapOf(
                    "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
                    "Referer" to "https://y.qq.com/",
                ),
                client = Http.noRedirectClient,
            )
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            if (e is IOException) {
                throw ApiException("网络异常：${e.message ?: e.javaClass.simpleName}")
            }
            if (e is IllegalArgumentException) throw ApiException("请求地址无效")
            throw e
        }
        // A body that is not JSON leaves root null rather than throwing, and falls through to the
        // missing-credential branch below.
        val root = runCatching { JSONObject(resp.text) }.getOrNull()
        val req = root?.optJSONObject("req")
        val data = req?.optJSONObject("data")
        val musickey = data?.optString("musickey").orEmpty()
        // musicid may come back as a number or a string; 12345 becomes "12345", and any other type
        // becomes empty and fails the check.
        val musicid = when (val raw = data?.opt("musicid")) {
            is Number -> raw.toLong().toString()
            is String -> raw
            else -> ""
        }
        // A musicid of "0" counts as missing, just like an empty value.
        if (data == null || musickey.isEmpty() || musicid.isEmpty() || musicid == "0") {
            BeansLogger.log("QQ 登录：换音乐凭证失败 HTTP ${resp.code} code=${req?.optInt("code", -1)}", level = LogLevel.WARN)
            return@withContext "QQ 登录失败（没拿到音乐凭证），请再试一次"
        }

        // 合并响应 Set-Cookie 里的非空 cookie
        val merged = LinkedHashMap<String, String>()
        // Only cookies whose name and value are both non-empty are kept; a repeated name
        // overwrites the value but keeps its first position.
        for ((k, v) in resp.setCookies.parseSetCookies()) {
            if (k.isNotEmpty() && v.isNotEmpty()) merged[k] = v
        }
        // musicid 落 uin，musickey 落三份（musickey / qm_keyst / qqmusic_key），覆盖响应里可能存在的旧值
        merged["uin"] = musicid
        merged["musickey"] = musickey
        merged["qm_keyst"] = musickey
        merged["qqmusic_key"] = musickey
        QQMusicAuth.cookies = merged
        // 存 refresh 信息给 VIP 探测用
        QQMusicAuth.saveRefreshInfo(data)
        // 刚换到新凭证，登录态必新鲜
        QQMusicAuth.markLoginFresh()

        // An existing nickname is kept, and only an empty one falls back to the placeholder.
        val nickname = QQMusicAuth._nickname.value.ifEmpty { "QQ 用户" }
        QQMusicAuth._nickname.value = nickname
        QQMusicAuth._isLoggedIn.value = true
        // The cookies are saved after they are assigned, so the saved map is the merged one with
        // the four credential entries.
        Prefs.putStringMap("beans.qqmusic.cookie.v1", QQMusicAuth.cookies)
        Prefs.putString("beans.qqmusic.nickname.v1", nickname)
        QQMusicAuth._loginDidUpdate.tryEmit(Unit)
        BeansLogger.log("QQ 登录成功（官方登录页）", level = LogLevel.INFO)
        QQMusicAuth.scope.launch { fetchProfile() }
        QQMusicAuth.scope.launch { fetchVIPStatus() }
        return@withContext null
    } catch (e: Exception) {
        // Exceptions from the inner block, including ApiException, land here, so cancellation has
        // to be rethrown again.
        if (e is CancellationException) throw e
        return@withContext "QQ 登录失败：${e.message ?: "网络异常"}"
    }
}
