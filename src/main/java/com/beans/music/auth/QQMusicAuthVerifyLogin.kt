/*
 * Checks whether the current login still works by sending a read-only favourite query, first with
 * the current login side's client parameters and then with the other side's. Code 0 from either
 * side returns true at once, and code 1000 is recorded as expired before the other side is tried.
 * A network failure or any other code returns null immediately, so false comes only when both
 * sides report 1000.
 */
package com.beans.music.auth

import com.beans.music.core.BeansLogger
import com.beans.music.core.LogLevel
import org.json.JSONArray
import org.json.JSONObject

/**
 * QQ 音乐登录校验。
 *
 * 这一层只回答一个问题：**现在这份登录态还能用吗？**
 *
 * 三态返回值：
 *   返回 null  = 判断不出来（网络断了、接口变了、碰到没见过的错误码）
 *   返回 false = 拿到确切的"过期"明证
 *   返回 true  = 拿到确切的"有效"明证
 */

/**
 * 登录态校验真正干活的地方。
 *
 * 先用当前登录端的参数试，再换另一端试一次。
 */
internal suspend fun QQMusicAuth.verifyLoginCore(): Boolean? {
    // Not being logged in counts as definite expiry, not as unknown.
    if (!isLoggedIn.value) return false

    // 用"给某首歌点没点过红心"当探针：读操作，不改任何状态
    var sawExpired = false
    for (wechat in listOf(isWeChatLogin, !isWeChatLogin)) {
        val req = JSONObject()
            .put("comm", clientComm(wechat))
            .put(
                "req_0",
                JSONObject()
                    .put("module", "music.musicasset.SongFavRead")
                    .put("method", "IsSongFanByMid")
                    .put("param", JSONObject().put("v_songMid", JSONArray().put("0039MnYb0qxYhV"))),
            )
        // 网络失败：不确定 → null，绝不当成"过期"
        val r = runCatching { musicu(req) }.getOrNull() ?: return null

        val topCode = r.optInt("code", -1)
        // 优先看 req_0.code，没有 req_0 时退回顶层 code
        val reqCode = r.optJSONObject("req_0")?.optInt("code", -1) ?: topCode
        BeansLogger.log("QQ 登录校验（${if (wechat) "微信" else "QQ"}）code=$reqCode", LogLevel.DEBUG)
        when (reqCode) {
            0 -> return true
            1000 -> sawExpired = true
            else -> return null   // 其他错误码按不确定处理
        }
    }
    return if (sawExpired) false else null
}
