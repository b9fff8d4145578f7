/*
 * Lets a cookie URI through only if it is official, uses https, and its host is the domain or one
 * of its subdomains.
 */
package com.beans.music.core

import android.net.Uri

/**
 * 鉴权 cookie 的域名白名单检查：仅官方来源、https 且主机属于指定域时放行。
 */
object AuthHosts {
    /**
     * Case and trailing dots are dropped first, so 'Y.QQ.COM.' matches qq.com, while 'evilqq.com'
     * fails without the dot.
     */
    fun hostIs(host: String?, domain: String): Boolean {
        val h = host?.lowercase()?.trimEnd('.') ?: return false
        return h == domain || h.endsWith(".$domain")
    }

    private fun cookieAllowed(uri: Uri?, official: Boolean, domain: String): Boolean =
        official && uri?.scheme.equals("https", ignoreCase = true) &&
            hostIs(uri?.host, domain)

    fun qqCookieAllowed(uri: Uri?, official: Boolean): Boolean =
        cookieAllowed(uri, official, "qq.com")

    fun kugouCookieAllowed(uri: Uri?, official: Boolean): Boolean =
        cookieAllowed(uri, official, "kugou.com")
}
