package com.beans.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Album
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Palette
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material.icons.filled.PowerSettingsNew
import androidx.compose.material.icons.filled.SkipNext
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.TextFields
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.R
import com.beans.music.account.AccountManager
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.boot.BootReceiver
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.desktop.DesktopSystem
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.store.QQLikeSync
import com.beans.music.sync.LxSyncClient
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/** 「我的」：程序账号入口、音乐平台账号、歌单同步、音质与缓存、外观与播放设置。 */
@Composable
fun ProfileScreen(nav: NavHostController) {
    val acc by AccountManager.account.collectAsState()
    val logoutTarget = remember { mutableStateOf<SongSource?>(null) }
    val picker = remember { mutableStateOf("") }
    val confirmClear = remember { mutableStateOf(0) }
    val syncStatus = LxSyncClient.status.collectAsState()
    val qqLogged = QQMusicAuth.isLoggedIn.collectAsState()
    val qqNick = QQMusicAuth.nickname.collectAsState()
    val qqVip = QQMusicAuth.vip.collectAsState()
    val neLogged = NetEaseAuth.isLoggedIn.collectAsState()
    val neUser = NetEaseAuth.user.collectAsState()
    val kgLogged = KugouMusicAuth.isLoggedIn.collectAsState()
    val kgNick = KugouMusicAuth.nickname.collectAsState()
    val kgVip = KugouMusicAuth.vipLabel.collectAsState()
    val scope = rememberCoroutineScope()
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageHeader("我的") }
        item {
            GroupCard {
                CardRow(acc?.username ?: "登录 / 注册账号", Icons.Default.AccountCircle, MaterialTheme.colorScheme.primary,
                    subtitle = if (acc == null) "登录后同步歌单、开通会员" else null,
                    value = acc?.let { vipStatusText(it.vipUntil) }, onClick = { nav.navigate("account") })
            }
        }
        item { GroupTitle("音乐平台账号") }
        item {
            GroupCard {
                ProfileScreenCardContent(nav, qqLogged, qqNick, qqVip, logoutTarget, neLogged, neUser, kgLogged, kgNick, kgVip)
            }
        }
        item { GroupTitle("歌单同步") }
        item { SyncStatusItem(syncStatus, nav)(this) }
        item { GroupTitle("音质与缓存") }
        item { GroupCard { key(picker.value) { CacheSettingsRows(picker, confirmClear)(this) } } }
        item { GroupTitle("外观与播放") }
        item { GroupCard { SettingsRows() } }
    }
    logoutTarget.value?.let { t ->
        ConfirmDialog("退出${t.displayName}登录？", { logoutTarget.value = null }) {
            when (t) {
                SongSource.QQ -> QQMusicAuth.logout()
                SongSource.NETEASE -> NetEaseAuth.logout()
                else -> KugouMusicAuth.logout()
            }
        }
    }
    if (picker.value.isNotEmpty()) {
        val official = picker.value == "official"
        val options = if (official) BeansAudioQuality.entries.map { it.displayName }
            else ThirdPartyAudioQuality.entries.map { it.displayName }
        AlertDialog(onDismissRequest = { picker.value = "" },
            confirmButton = { TextButton({ picker.value = "" }) { Text("取消") } },
            title = { Text(if (official) "官方播放音质" else if (picker.value == "third") "会员歌曲音质" else "下载音质") },
            text = {
                Column {
                    options.forEachIndexed { i, label ->
                        Text(label, Modifier.fillMaxWidth().clickable {
                            when (picker.value) {
                                "official" -> Prefs.putString(BeansAudioQuality.KEY, BeansAudioQuality.entries[i].level)
                                "third" -> ThirdPartyAudioQuality.current = ThirdPartyAudioQuality.entries[i]
                                else -> ThirdPartyAudioQuality.downloadCurrent = ThirdPartyAudioQuality.entries[i]
                            }
                            picker.value = ""
                        }.padding(vertical = 12.dp))
                    }
                }
            })
    }
    if (confirmClear.value > 0) {
        ConfirmDialog("清空 ${confirmClear.value} 首已下载的歌？", { confirmClear.value = 0 }) {
            scope.launch { ToastCenter.show("已清空 ${DownloadManager.clearAllDownloads()} 首") }
        }
    }
}

/** 主题、品牌、播放界面、歌词字号、流畅模式、失败切歌与启动恢复、开机自启。 */
@Composable
private fun SettingsRows() {
    val theme by ThemeSettings.mode.collectAsState()
    CardRow("主题", Icons.Default.DarkMode, Color(0xFF5B6CFF), value = theme.label,
        onClick = { ThemeSettings.set(ThemeMode.entries[(theme.ordinal + 1) % ThemeMode.entries.size]) })
    GroupDivider()
    val gold by BrandSettings.gold.collectAsState()
    CardRow("金色品牌外观", Icons.Default.Palette, Color(0xFFD9B25F), subtitle = "关闭后恢复经典乳白",
        trailing = { Switch(gold, { BrandSettings.set(it) }) }, onClick = { BrandSettings.set(!gold) })
    GroupDivider()
    val style by PlayerStyleSettings.style.collectAsState()
    CardRow("播放界面", Icons.Default.Album, Color(0xFF2EB872), value = style.label,
        onClick = { PlayerStyleSettings.set(PlayerStyle.entries[(style.ordinal + 1) % PlayerStyle.entries.size]) })
    GroupDivider()
    val lyric by LyricSettings.size.collectAsState()
    CardRow("歌词字号", Icons.Default.TextFields, Color(0xFFFF8A5B), value = lyric.label,
        onClick = { LyricSettings.set(LyricSize.entries[(lyric.ordinal + 1) % LyricSize.entries.size]) })
    GroupDivider()
    val smooth by PerfSettings.smooth.collectAsState()
    CardRow("流畅模式", Icons.Default.Speed, Color(0xFF3FA9F5), subtitle = "减少动效，老电脑更顺滑",
        trailing = { Switch(smooth, { PerfSettings.set(it) }) }, onClick = { PerfSettings.set(!smooth) })
    GroupDivider()
    PrefSwitchRow("播放失败自动切下一首", Icons.Default.SkipNext, PlayerController.AUTO_SKIP_KEY, default = true)
    GroupDivider()
    PrefSwitchRow("启动时恢复上次播放", Icons.Default.History, PlayerController.AUTO_RESUME_KEY)
    GroupDivider()
    PrefSwitchRow("启动时打开播放页", Icons.Default.PlayCircle, PlayerOverlay.OPEN_ON_LAUNCH_KEY)
    GroupDivider()
    PrefSwitchRow("开机自动启动", Icons.Default.PowerSettingsNew, BootReceiver.AUTOSTART_KEY, onChange = DesktopSystem::setAutostart)
    GroupDivider()
    PrefSwitchRow("开机后在后台启动", Icons.Default.VisibilityOff, BootReceiver.BACKGROUND_KEY)
}

@Composable
private fun PrefSwitchRow(label: String, icon: ImageVector, key: String, default: Boolean = false, onChange: (Boolean) -> Unit = {}) {
    var on by remember { mutableStateOf(Prefs.bool(key, default)) }
    val set = { v: Boolean -> on = v; Prefs.putBool(key, v); onChange(v) }
    CardRow(label, icon, MaterialTheme.colorScheme.onSurfaceVariant, trailing = { Switch(on, set) }, onClick = { set(!on) })
}

/** 一个音乐平台账号：品牌图标、昵称（null = 未登录）、VIP 标记，登录/退出按钮。 */
@Composable
internal fun AccountRow(platform: SongSource, name: String?, vip: String?, onLogin: () -> Unit, onLogout: () -> Unit) {
    val logo = when (platform) {
        SongSource.QQ -> R.drawable.brand_qq
        SongSource.KUGOU -> R.drawable.brand_kugou
        else -> R.drawable.brand_netease
    }
    Row(Modifier.fillMaxWidth().clickable(enabled = name == null, onClick = onLogin)
        .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(logo), null, Modifier.size(34.dp).clip(RoundedCornerShape(9.dp)))
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(platform.displayName, style = MaterialTheme.typography.bodyLarge)
            Text(name ?: "未登录", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        vip?.let {
            Text(it, Modifier.clip(CircleShape).background(Color(0x33D9B25F)).padding(horizontal = 8.dp, vertical = 2.dp),
                color = Color(0xFFB08A3C), style = MaterialTheme.typography.labelSmall)
        }
        if (name != null) TextButton(onLogout) { Text("退出") } else TextButton(onLogin) { Text("登录") }
    }
}

/** 把「我的收藏」整张补同步到 QQ「我喜欢」；[status] 显示进度，结束后置 null。 */
suspend fun syncAllLikes(status: MutableState<String?>) {
    try {
        val r = QQLikeSync.syncAllLove { done, total -> status.value = "正在同步… $done/$total" }
        ToastCenter.show("补同步完成：成功 ${r.ok} 首，没找到 ${r.missed} 首，失败 ${r.failed} 首")
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        ToastCenter.show("补同步失败：${e.message}")
    } finally {
        status.value = null
    }
}

/** 歌单同步的操作：程序账号入口或同步地址 + 连接码，启用开关，以及同步模式 / 连接码弹窗。 */
@Composable
fun SyncStatusActions(nav: NavHostController) {
    val acc by AccountManager.account.collectAsState()
    val status by LxSyncClient.status.collectAsState()
    var enabled by remember(status) { mutableStateOf(LxSyncClient.enabled) }
    GroupDivider()
    CardRow("启用歌单同步", Icons.Default.Sync, MaterialTheme.colorScheme.primary,
        subtitle = status.message.ifEmpty { null },
        trailing = { Switch(enabled, { enabled = it; LxSyncClient.setEnabled(it) }) },
        onClick = { enabled = !enabled; LxSyncClient.setEnabled(enabled) })
    GroupDivider()
    if (acc != null) {
        CardRow("重新连接", Icons.Default.Sync, MaterialTheme.colorScheme.onSurfaceVariant, onClick = { LxSyncClient.reconnect() })
    } else {
        var host by remember { mutableStateOf(LxSyncClient.host) }
        var code by remember { mutableStateOf("") }
        Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(host, { host = it }, Modifier.weight(1f), label = { Text("同步服务地址") }, singleLine = true)
            OutlinedTextField(code, { code = it }, Modifier.weight(0.6f).padding(start = 8.dp), label = { Text("连接码") }, singleLine = true)
            TextButton({
                LxSyncClient.saveHost(host)?.let { ToastCenter.show(it) } ?: LxSyncClient.connectWithCode(host, code.trim())
            }, enabled = code.isNotBlank()) { Text("连接") }
        }
        CardRow("用账号自动同步", Icons.Default.AccountCircle, MaterialTheme.colorScheme.onSurfaceVariant,
            value = "登录账号", onClick = { nav.navigate("account") })
    }
    if (LxSyncClient.needCode.collectAsState().value) {
        TextInputDialog("输入连接码", "同步服务要求重新输入连接码", { LxSyncClient.dismissCode() }) { LxSyncClient.submitCode(it.trim()) }
    }
    LxSyncClient.modeRequest.collectAsState().value?.let { req ->
        AlertDialog(onDismissRequest = { LxSyncClient.answerMode("cancel") },
            confirmButton = { TextButton({ LxSyncClient.answerMode("cancel") }) { Text("取消") } },
            title = { Text("首次同步「${req.serverName}」") },
            text = {
                Column {
                    listOf("merge_local_remote" to "本机列表 合并 远程列表", "merge_remote_local" to "远程列表 合并 本机列表",
                        "overwrite_local_remote" to "本机列表 覆盖 远程列表", "overwrite_remote_local" to "远程列表 覆盖 本机列表",
                    ).forEach { (mode, label) ->
                        Text(label, Modifier.fillMaxWidth().clickable { LxSyncClient.answerMode(mode) }.padding(vertical = 12.dp))
                    }
                }
            })
    }
}

@Composable
internal fun ConfirmDialog(title: String, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        confirmButton = { TextButton({ onDismiss(); onConfirm() }) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } })
}

/** 单个输入框的弹窗；输入为空时确定按钮不可点。 */
@Composable
internal fun TextInputDialog(title: String, label: String, onDismiss: () -> Unit, initial: String = "", onConfirm: (String) -> Unit) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(onDismissRequest = onDismiss, title = { Text(title) },
        text = { OutlinedTextField(text, { text = it }, label = { Text(label) }, singleLine = true) },
        confirmButton = { TextButton({ onDismiss(); onConfirm(text) }, enabled = text.isNotBlank()) { Text("确定") } },
        dismissButton = { TextButton(onDismiss) { Text("取消") } })
}
