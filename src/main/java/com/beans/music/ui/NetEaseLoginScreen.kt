package com.beans.music.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.NetEaseWebLogin
import com.beans.music.core.ToastCenter
import com.beans.music.core.parseCookieHeader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 网易云登录：粘贴浏览器里 music.163.com 的整段 Cookie。 */
@Composable
fun NetEaseLoginScreen(nav: NavHostController) {
    CookiePasteForm("网易云音乐登录",
        "电脑浏览器打开 ${NetEaseWebLogin.LOGIN_URL} 登录后，按 F12 → Network → 刷新页面，点任意请求，" +
            "复制 Request Headers 里的整段 Cookie 粘贴到下方（需含 ${NetEaseWebLogin.KEY_COOKIES.first()}）") { header ->
        NetEaseAuth.completeWebLogin(parseCookieHeader(header))
        ToastCenter.show("网易云登录成功")
        nav.popBackStack()
    }
}

/** 粘贴 Cookie 的表单；[submit] 抛出的错误显示在输入框下方。 */
@Composable
internal fun CookiePasteForm(title: String, hint: String, top: @Composable () -> Unit = {}, submit: suspend (String) -> Unit) {
    var text by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
        PageHeader(title)
        Column(Modifier.padding(horizontal = 20.dp).widthIn(max = 640.dp)) {
            top()
            Text(hint, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(text, { text = it; error = null }, Modifier.fillMaxWidth().height(140.dp).padding(top = 12.dp),
                label = { Text("Cookie") })
            error?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
            Button({
                busy = true
                // 登录成功后返回上一页，导航须在主线程
                scope.launch(Dispatchers.Main) {
                    runCatching { submit(text.trim().removePrefix("Cookie:").trim()) }.onFailure { error = it.message ?: "登录失败" }
                    busy = false
                }
            }, Modifier.padding(top = 12.dp), enabled = !busy) { Text(if (busy) "正在登录…" else "导入登录状态") }
        }
    }
}
