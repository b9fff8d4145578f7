/*
 * Renders the app account page. With no account, the login/register form replaces everything;
 * otherwise it shows a list with a profile header, membership card and detail actions, and
 * remembered flags open the password and logout dialogs. An avatar change goes through the picker,
 * then jpegOf on the IO dispatcher to shrink and re-encode the image, then
 * AccountManager.uploadAvatar. avatarBusy stays set for the whole upload, so chooseAvatar ignores
 * further clicks.
 */
package com.beans.music.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.beans.music.account.AccountManager
import com.beans.music.core.ToastCenter
import java.awt.FileDialog
import java.awt.Frame
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 程序账号：未登录时是登录/注册表单，登录后是账号详情（头像、会员、改密码、退出）。 */
@Composable
fun AccountScreen(nav: NavHostController, pickFile: () -> File? = avatarPicker) {
    // Early return: the form stands in for the whole screen until the account flow holds a value.
    val acc = AccountManager.account.collectAsState().value ?: return LoginForm()
    val scope = rememberCoroutineScope()
    val avatarBusy = remember { mutableStateOf(false) }
    val changePwd = remember { mutableStateOf(false) }
    val confirmLogout = remember { mutableStateOf(false) }
    // Rebuilt only when pickFile changes; the picker runs on the calling thread, and a cancelled
    // pick (null) changes nothing.
    val pickAvatar = remember(pickFile) {
        {
            pickFile()?.let { f ->
                avatarBusy.value = true
                scope.launch {
                    // Decoding and encoding run on IO; any exception, including an unreadable
                    // image, ends in the failure toast with its message.
                    runCatching { AccountManager.uploadAvatar(withContext(Dispatchers.IO) { jpegOf(f) }) }
                        .onSuccess { ToastCenter.show("头像已更换") }
                        .onFailure { ToastCenter.show("上传失败：${it.message}") }
                    // Cleared after success and after failure alike.
                    avatarBusy.value = false
                }
            }
            // Gives the lambda the type () -> Unit whatever the let returns.
            Unit
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageHeader("我的账号") }
        item {
            Row(Modifier.padding(horizontal = 20.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                val m = Modifier.size(64.dp).clip(CircleShape)
                if (acc.avatarUrl != null) AsyncImage(acc.avatarUrl, "头像", m)
                else Icon(Icons.Default.AccountCircle, null, m, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                Column(Modifier.padding(start = 16.dp)) {
                    Text(acc.username, style = MaterialTheme.typography.titleLarge)
                    // While an upload runs, the progress text replaces the server line.
                    Text(if (avatarBusy.value) "头像处理中…" else acc.server, style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
        item { GroupCard { with(MembershipCardContent(acc, nav)) { invoke() } } }
        item { with(AccountDetailItemContent(pickAvatar, acc, scope, avatarBusy, changePwd, confirmLogout)) { invoke() } }
    }
    if (changePwd.value) ChangePasswordDialog { changePwd.value = false }
    if (confirmLogout.value) ConfirmDialog("退出账号？本机歌单会一并清空", { confirmLogout.value = false }) { AccountManager.logout() }
}

/** 「更换头像」：处理中忽略点击，否则打开图片选择。 */
fun chooseAvatar(pickAvatar: () -> Unit, busy: MutableState<Boolean>) {
    if (!busy.value) pickAvatar()
}

/** 「更换头像」用的选择框；默认是 [pickImageFile]。 */
internal var avatarPicker: () -> File? = ::pickImageFile

/** 系统的图片文件选择框；取消返回 null。 */
fun pickImageFile(): File? {
    // A null owner leaves the dialog unowned; setting it visible blocks until the user picks or
    // cancels.
    val d = FileDialog(null as Frame?, "选择头像图片", FileDialog.LOAD)
    // Matching uses the lowercased text after the last dot.
    d.setFilenameFilter { _, name -> name.lowercase().substringAfterLast('.') in setOf("jpg", "jpeg", "png", "bmp", "gif") }
    d.isVisible = true
    // files is empty on cancel, which gives null.
    return d.files.firstOrNull()
}

/** 读图并缩到最长边 512 以内，压成 JPEG。 */
private fun jpegOf(f: File): ByteArray {
    // ImageIO.read returns null when no reader handles the file, and that becomes an exception
    // with a readable message.
    val src = ImageIO.read(f) ?: throw Exception("不是能识别的图片")
    // The factor never exceeds 1, so small images keep their size: 2048×1024 gives 0.25 and
    // 512×256, while 300×200 stays as is.
    val k = minOf(1.0, 512.0 / maxOf(src.width, src.height))
    // Sizes are truncated but kept at 1 px or more, so a very thin image still has both
    // dimensions.
    val w = maxOf(1, (src.width * k).toInt()); val h = maxOf(1, (src.height * k).toInt())
    // No alpha channel, so transparent areas of the source come out black in the JPEG.
    val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
    img.createGraphics().apply { drawImage(src, 0, 0, w, h, null); dispose() }
    return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
}

@Composable
private fun LoginForm() {
    var register by remember { mutableStateOf(false) }
    var user by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var state by remember { mutableStateOf(SubmitState.IDLE) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Column(Modifier.fillMaxSize()) {
        PageHeader(if (register) "注册账号" else "登录账号")
        Column(Modifier.padding(horizontal = 20.dp).widthIn(max = 420.dp)) {
            // Switching modes clears the last error.
            PillSwitcher(listOf("登录", "注册"), if (register) 1 else 0, { register = it == 1; error = null }, Modifier.fillMaxWidth())
            OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth().padding(top = 12.dp), label = { Text("用户名") }, singleLine = true)
            OutlinedTextField(pwd, { pwd = it }, Modifier.fillMaxWidth(), label = { Text("密码") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation())
            error?.let { Text(it, Modifier.padding(top = 8.dp), color = MaterialTheme.colorScheme.error) }
            Button({
                // LOADING disables the button; failure returns it to IDLE, while success leaves it
                // in SUCCESS, so it stays disabled.
                state = SubmitState.LOADING; error = null
                scope.launch {
                    runCatching { if (register) AccountManager.register(user, pwd) else AccountManager.login(user, pwd) }
                        .onSuccess { state = SubmitState.SUCCESS; ToastCenter.show(if (register) "注册成功" else "登录成功") }
                        .onFailure { state = SubmitState.IDLE; error = it.message }
                }
            }, Modifier.fillMaxWidth().padding(top = 12.dp), enabled = state == SubmitState.IDLE && user.isNotBlank() && pwd.isNotEmpty()) {
                Text(if (state == SubmitState.LOADING) "请稍候…" else if (register) "注册并登录" else "立即登录")
            }
            Text("只保存服务器签发的连接码，不保存密码；登录后自动同步歌单", Modifier.padding(top = 8.dp),
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

@Composable
private fun ChangePasswordDialog(onDismiss: () -> Unit) {
    var old by remember { mutableStateOf("") }
    var new by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    AlertDialog(onDismissRequest = onDismiss, title = { Text("修改密码") },
        text = {
            Column {
                OutlinedTextField(old, { old = it }, label = { Text("原密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                OutlinedTextField(new, { new = it }, label = { Text("新密码") }, singleLine = true, visualTransformation = PasswordVisualTransformation())
                error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            TextButton({
                // busy disables confirm and is reset only on failure, because success dismisses
                // the dialog.
                busy = true
                scope.launch {
                    runCatching { AccountManager.changePassword(old, new) }
                        .onSuccess { ToastCenter.show("密码已修改"); onDismiss() }
                        .onFailure { error = it.message; busy = false }
                }
            }, enabled = !busy && old.isNotEmpty() && new.isNotEmpty()) { Text("确定") }
        },
        dismissButton = { TextButton(onDismiss) { Text("取消") } })
}
