package com.beans.music.auth

import com.beans.music.core.ApiException
import com.beans.music.core.Http
import java.io.IOException
import java.util.Locale
import kotlin.random.Random

suspend fun QQMusicAuth.fetchQRCode(): ByteArray {
    // Cleared first so any failure below leaves no signature from an earlier code.
    qrsig = ""
    // Locale.US keeps the decimal point, e.g. "0.483920", whatever the device locale.
    val t = String.format(Locale.US, "%.6f", Random.nextDouble(0.0, 1.0))
    val url = "https://ssl.ptlogin2.qq.com/ptqrshow" +
        "?appid=YOUR_APP_ID&e=2&l=M&s=3&d=72&v=4&t=$t&daid=383&pt_3rd_aid=YOUR_THIRD_PARTY_APP_ID"
    val reqHeaders = mapOf(
        "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
            "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36",
        "Referer" to "https://xui.ptlogin2.qq.com/",
    )
    val resp = try {
        Http.get(url, reqHeaders, Http.noRedirectClient)
    } catch (e: IOException) {
        throw ApiException("网络异常：${e.message ?: e.javaClass.simpleName}")
    } catch (e: IllegalArgumentException) {
        throw ApiException("请求地址无效")
    }

    scanFresh.clear()
    collectCookies(resp)
    // The QR signature arrives as a cookie and is needed to poll the scan state.
    qrsig = cookies["qrsig"].orEmpty()
    // The image body is only returned once a signature has been set.
    if (qrsig.isEmpty()) throw ApiException("获取 QQ 二维码失败，请检查网络后重试")
    return resp.body
}
