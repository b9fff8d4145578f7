package com.beans.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.auth.QQMusicAuth
import com.beans.music.auth.QQWebLogin
import com.beans.music.auth.poll
import com.beans.music.core.ToastCenter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** QQ 音乐登录：扫二维码（轮询到确认或过期），或粘贴浏览器里的 Cookie。 */
@Composable
fun QQLoginScreen(nav: NavHostController) {
    var qr by remember { mutableStateOf<ImageBitmap?>(null) }
    var status by remember { mutableStateOf("正在获取二维码…") }
    var round by remember { mutableStateOf(0) }
    val done: suspend () -> Unit = {
        ToastCenter.show("QQ 音乐登录成功")
        withContext(Dispatchers.Main) { nav.popBackStack() }
    }
    LaunchedEffect(round) {
        qr = null
        status = "正在获取二维码…"
        try {
            qr = org.jetbrains.skia.Image.makeFromEncoded(QQMusicAuth.fetchQRCode()).toComposeImageBitmap()
            status = "用手机 QQ 扫码登录"
            while (true) {
                delay(1500)
                when (QQMusicAuth.poll()) {
                    QQMusicAuth.ScanState.SCANNED -> status = "已扫码，请在手机上确认"
                    QQMusicAuth.ScanState.WAITING -> {}
                    QQMusicAuth.ScanState.SUCCESS -> { done(); return@LaunchedEffect }
                    QQMusicAuth.ScanState.EXPIRED -> { qr = null; status = "二维码已过期"; return@LaunchedEffect }
                    QQMusicAuth.ScanState.REFUSED -> { qr = null; status = "已在手机上拒绝登录"; return@LaunchedEffect }
                    QQMusicAuth.ScanState.FAILED -> { qr = null; status = "登录失败，请刷新二维码重试"; return@LaunchedEffect }
                }
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            status = e.message ?: "获取二维码失败"
        }
    }
    CookiePasteForm("QQ 音乐登录", QQWebLogin.PASTE_HINT, top = {
        Box(Modifier.padding(bottom = 8.dp).size(200.dp).background(Color.White), contentAlignment = Alignment.Center) {
            qr?.let { Image(it, "QQ 登录二维码", Modifier.size(180.dp)) }
                ?: TextButton({ round++ }) { Text("刷新二维码", color = Color.Black) }
        }
        Text(status, Modifier.padding(bottom = 16.dp), style = MaterialTheme.typography.titleMedium)
    }) { header ->
        QQMusicAuth.importCookies(header)?.let { throw Exception(it) }
        done()
    }
}
