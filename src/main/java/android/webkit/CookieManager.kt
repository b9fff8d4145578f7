/*
 * Supplies one shared cookie manager that keeps no cookies: reads give null and writes do nothing.
 */
package android.webkit

class CookieManager private constructor() {
    companion object {
        private val instance = CookieManager()
        @JvmStatic
        fun getInstance(): CookieManager = instance
    }

    fun getCookie(url: String): String? = null
    fun setCookie(url: String, value: String) {}
    /**
     * Reports success immediately to any given callback.
     */
    fun removeAllCookies(callback: ValueCallback<Boolean>?) { callback?.onReceiveValue(true) }
    fun flush() {}
}
