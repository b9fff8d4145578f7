/*
 * Holds the text and URLs for a QQ web login screen and merges per-URL cookie headers into one
 * name-to-value map. harvest walks COOKIE_URLS entries in list order and then any other keys, so a
 * later source overrides an earlier one for the same name. It keeps only names QQMusicAuth
 * accepts, but returns every parsed cookie when that subset fails validation.
 */
package com.beans.music.auth

/**
 * QQ 音乐网页登录工具：从 WebView 各子域收割 cookie。
 */
object QQWebLogin {
    const val USER_AGENT =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) " +
            "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Safari/605.1.15"

    /**
     * QQ 登录态散落在多个子域，需逐 URL 收割。
     */
    val COOKIE_URLS = listOf(
        "https://xui.ptlogin2.qq.com/",
        "https://ssl.ptlogin2.qq.com/",
        "https://ptlogin2.qq.com/",
        "https://graph.qq.com/",
        "https://open.weixin.qq.com/",
        "https://qq.com/",
        "https://www.qq.com/",
        "https://c.y.qq.com/",
        "https://u.y.qq.com/",
        "https://y.qq.com/",
    )

    const val START_URL = "https://y.qq.com/"

    const val WEB_HINT =
        "在下方网页右上角点「登录」，完成后手动点击下方「同步登录状态」"

    const val PASTE_HINT =
        "电脑浏览器打开 https://y.qq.com 登录 QQ 后，" +
            "按 F12 → Network → 刷新页面，点任意请求，复制 Request Headers " +
            "里的整段 Cookie 粘贴到下方"

    /**
     * 收割各子域 cookie：先按 COOKIE_URLS 顺序，再接其余来源（如手动粘贴），
     * 同名时后出现的值覆盖前面的。
     */
    fun harvest(cookieHeaders: Map<String, String>): Map<String, String> {
        // Example: if y.qq.com/ and a pasted header both set uin, the pasted value wins, since
        // non-list keys come after all list entries.
        val ordered = (COOKIE_URLS.mapNotNull { url ->
            cookieHeaders[url]?.let { url to it }
        } + (cookieHeaders.filterKeys { it !in COOKIE_URLS }
            .map { it.key to it.value })
            .toList())
        // 逐条展开 k=v，同名按名覆盖。
        val all = mutableMapOf<String, String>()
        for ((_, header) in ordered) {
            for (part in header.split(';')) {
                val eq = part.indexOf('=')
                // Skips parts with no '=' or a leading '='; in 'a=b=c' only the first '=' splits,
                // giving value 'b=c'.
                if (eq <= 0) continue
                val k = part.substring(0, eq).trim()
                if (k.isNotEmpty()) all[k] = part.substring(eq + 1).trim()
            }
        }
        // 只留 QQ Music 鉴权需要的 cookie。
        val kept = all.filterKeys {
            it in QQMusicAuth.webCookieNames || it.startsWith("ptnick")
        }
        // 校验不通过时补回全部 cookie。
        return if (QQMusicAuth.loginValidationMessage(kept) == null) kept else kept + all
    }
}
