/*
 * Renews the QQ Music login by sending refresh requests built from stored refresh values and the
 * current musickey, trying them in order until one returns a new key. Each new key is put into the
 * in-memory cookies and checked with verifyLogin when it differs from the old one, and it is
 * rolled back if that check returns false. When a key is accepted, the cookies, refresh data and
 * freshness mark are saved and true is returned; otherwise false leaves the old cookies in place.
 */
package com.beans.music.auth

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import com.beans.music.core.Prefs
import org.json.JSONObject

/**
 * QQ 音乐登录自动续期。
 *
 * 和 [QQMusicAuth.verifyLogin] 的分工：
 *   verifyLogin   只负责"看一眼还有没有效"，不改任何东西
 *   refreshLoginCore  才是真正把 refresh_key / refresh_token 发出去换新凭证的人
 */

/**
 * 实际发出续期请求。
 *
 * 有 refresh_key 或 refresh_token 时先走方式 1（LoginServer.Login），之后都会再试方式 2（拿现有凭证走 QQConnectLogin）。
 * 一旦拿到新的 musickey，就**亲自验证一把**能不能用——确认不是明确失效才存下来。
 *
 * 返回 true 表示续期成功并已落盘；false 表示这次没续上（原来的凭证照常能用，不影响本次操作）。
 */
internal suspend fun QQMusicAuth.refreshLoginCore(): Boolean {
    if (!isLoggedIn.value) return false

    // A failing or missing refresh store reads as an empty map, which only skips method 1.
    val refresh = runCatching { Prefs.stringMap("beans.qqmusic.refresh.v1") }.getOrDefault(emptyMap())
    val musickey = loginKey
    if (musickey.isEmpty()) return false
    // A non-numeric uin becomes 0 instead of aborting, and that value is sent as musicid in both
    // requests.
    val musicidNum = uin.toLongOrNull() ?: 0L

    // 按顺序尝试，前一种拿不到可用的新凭证就换下一种
    val attempts = ArrayList<JSONObject>()

    // Method 1 is queued only when at least one refresh value is non-empty; a missing one is sent
    // as an empty string.
    if (refresh["refresh_key"].orEmpty().isNotEmpty() || refresh["refresh_token"].orEmpty().isNotEmpty()) {
        attempts.add(
            JSONObject().put("comm", clientComm()).put(
                "req_0",
                JSONObject()
                    .put("module", "music.login.LoginServer")
                    .put("method", "Login")
                    .put(
                        "param",
                        JSONObject()
                            .put("refresh_key", refresh["refresh_key"].orEmpty())
                            .put("refresh_token", refresh["refresh_token"].orEmpty())
                            .put("musickey", musickey)
                            .put("musicid", musicidNum),
                    ),
            ),
        )
    }

    // Method 2 builds its own comm with gtk and the numeric uin instead of using clientComm.
    val whaleComm = JSONObject()
        .put("g_tk", gtk).put("platform", "yqq").put("ct", 24).put("cv", 0)
        .put("uin", uin.toLongOrNull() ?: 0L)
    attempts.add(
        JSONObject().put("comm", whaleComm).put(
            "req_0",
            JSONObject()
                .put("module", "QQConnectLogin.LoginServer")
                .put("method", "QQLogin")
                .put("param", JSONObject().put("expired_in", 7776000).put("musicid", musicidNum).put("musickey", musickey)),
        ),
    )

    for ((i, req) in attempts.withIndex()) {
        // A thrown request or a null response moves on to the next method without logging.
        val r = runCatching { musicu(req) }.getOrNull() ?: continue
        val r0 = r.optJSONObject("req_0")
        val data = r0?.optJSONObject("data")
        val newKey = data?.optString("musickey").orEmpty()
        BeansLogger.log(
            "QQ 登录续期（方式 ${i + 1}）code=${r0?.optInt("code", -1)} 拿到新凭证=${if (newKey.isNotEmpty()) "是" else "否"}",
            LogLevel.DEBUG,
        )

        // Both a non-empty key and a data object are required, because data is later passed to
        // saveRefreshInfo.
        if (newKey.isEmpty() || data == null) continue

        // 先把新凭证挂到内存里验证，验证过了再决定要不要落盘
        val newCookies = cookies.toMutableMap().apply {
            put("musickey", newKey)
            put("qm_keyst", newKey)
            put("qqmusic_key", newKey)
        }
        // The old map is kept so the swap can be undone if verification rejects the key.
        val savedCookies = cookies
        cookies = newCookies

        // musickey 没变时不重验
        if (newKey != musickey && verifyLogin() == false) {
            // Only an explicit false restores the old cookies; an undetermined null keeps the new
            // key and goes on to save it.
            cookies = savedCookies
            BeansLogger.log("QQ 登录续期（方式 ${i + 1}）拿到的新凭证不能用，继续用原来的", LogLevel.WARN)
            continue
        }

        // Saving happens only after verification, so a rejected key is never written to storage.
        Prefs.putStringMap("beans.qqmusic.cookie.v1", cookies)
        saveRefreshInfo(data)
        markLoginFresh()
        BeansLogger.log("QQ 登录已续期", LogLevel.INFO)
        return true
    }

    // Reached when every method failed, returned no key or was rejected; the cookies hold their
    // original value here.
    return false
}
