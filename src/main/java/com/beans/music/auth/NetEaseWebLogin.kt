package com.beans.music.auth

import android.webkit.CookieManager
import com.beans.music.core.parseCookieHeader

/**
 * Helpers for the in-app NetEase website (WebView) login flow. After the user signs in on
 * `music.163.com`, the auth cookies are read from the global [CookieManager].
 */
object NetEaseWebLogin {

  /** The page loaded in the login WebView. */
  const val LOGIN_URL = "https://music.163.com/#/login"

  /** Safari desktop UA used by the login WebView. */
  const val USER_AGENT =
      "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) " +
          "AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.4 Safari/605.1.15"

  /** Cookie names that carry the login session. */
  val KEY_COOKIES: List<String> = listOf("MUSIC_U", "__csrf")

  /** Hosts whose cookies are read and cleared. */
  private val COOKIE_URLS: List<String> =
      listOf("https://music.163.com", "https://163.com", "https://interface.music.163.com")

  /**
   * Reads NetEase's cookies from the system [CookieManager], aggregated across [COOKIE_URLS].
   * Later hosts override earlier ones; empty values are skipped.
   */
  fun readWebCookies(): Map<String, String> {
    val cm = CookieManager.getInstance()
    val out = linkedMapOf<String, String>()
    for (url in COOKIE_URLS) {
      // getCookie gives null when a host has no cookies, so that host is skipped.
      val header = cm.getCookie(url) ?: continue
      // A name seen on a later host replaces the earlier value but keeps its first insertion
      // position.
      for ((k, v) in parseCookieHeader(header)) if (v.isNotEmpty()) out[k] = v
    }
    return out
  }

  /** Whether [cookies] holds a non-empty `MUSIC_U` cookie. */
  fun isLoggedIn(cookies: Map<String, String>): Boolean = !cookies["MUSIC_U"].isNullOrEmpty()

  /**
   * Clears the web session cookies by expiring every cookie found on each host of [COOKIE_URLS]
   * (with `Path=/`, without a domain and with the `.163.com` / `.music.163.com` domains), then
   * flushes.
   */
  fun clearWebCookies() {
    val cm = CookieManager.getInstance()
    // A past Expires date makes the cookie manager drop the cookie.
    val expired = "Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/"
    for (url in COOKIE_URLS) {
      val header = cm.getCookie(url) ?: continue
      for (name in parseCookieHeader(header).keys) {
        // A cookie is only replaced when its domain and path match the stored one. Each name is
        // therefore expired as a host-only cookie and under both parent domains.
        cm.setCookie(url, "$name=; $expired")
        cm.setCookie(url, "$name=; Domain=.163.com; $expired")
        cm.setCookie(url, "$name=; Domain=.music.163.com; $expired")
      }
    }
    // Writes the cookie changes to persistent storage so the cleared session survives a process
    // restart.
    cm.flush()
  }
}
