package com.beans.music.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.automirrored.filled.QueueMusic
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.R
import com.beans.music.applemusic.AppleMusicApi
import com.beans.music.auth.NetEaseAuth
import com.beans.music.core.ToastCenter
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.spotify.SpotifyImporter
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.LocalPlaylist
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 音乐库：试听列表与收藏、各平台「我喜欢」、已下载、最近播放、自建歌单，以及导入 Spotify / Apple Music 歌单。 */
@Composable
fun LibraryScreen(nav: NavHostController) {
    val lists by LocalLibraryStore.playlists.collectAsState()
    val downloads by DownloadManager.downloads.collectAsState()
    val history by PlayerController.history.collectAsState()
    val neteaseLists by NetEaseAuth.playlists.collectAsState()
    // 网易云歌单：缓存新鲜时不联网
    LaunchedEffect(Unit) { NetEaseAuth.loadLibrary() }
    var creating by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<LocalPlaylist?>(null) }
    var deleting by remember { mutableStateOf<LocalPlaylist?>(null) }
    val open = { p: LocalPlaylist -> openSongs(nav, SongListRequest.Local(p.id, p.name)) }
    LazyColumn(Modifier.fillMaxSize()) {
        item { PageHeader("音乐库") }
        item {
            GroupCard {
                lists.filter { it.isSpecial }.forEach { p ->
                    CardRow(p.name, if (p.id == LocalLibraryStore.LOVE_ID) Icons.Default.Favorite else Icons.AutoMirrored.Filled.QueueMusic,
                        MaterialTheme.colorScheme.primary, value = "${p.songs.size} 首", onClick = { open(p) })
                    GroupDivider(start = 62.dp)
                }
                CardRow("已下载", Icons.Default.Download, Color(0xFF2EB872), value = "${downloads.size} 首",
                    onClick = { openSongs(nav, SongListRequest.Downloads) })
                GroupDivider(start = 62.dp)
                CardRow("最近播放", Icons.Default.History, Color(0xFF3FA9F5), value = "${history.size} 首",
                    onClick = { openSongs(nav, SongListRequest.History) })
            }
        }
        item { GroupTitle("平台收藏") }
        item {
            GroupCard {
                SongSource.platforms.forEachIndexed { i, s ->
                    if (i > 0) GroupDivider(start = 62.dp)
                    val req = SongListRequest.Favorites(s)
                    CardRow(req.title, Icons.Default.Favorite, Color(0xFFFF8A5B), onClick = { openSongs(nav, req) })
                }
            }
        }
        // 登录网易云后才有自己的歌单
        if (neteaseLists.isNotEmpty()) {
            item { GroupTitle("网易云歌单") }
            item {
                GroupCard {
                    neteaseLists.forEachIndexed { i, p ->
                        if (i > 0) GroupDivider(start = 62.dp)
                        CardRow(p.name, Icons.AutoMirrored.Filled.QueueMusic, MaterialTheme.colorScheme.secondary, subtitle = "${p.trackCount} 首",
                            onClick = { openSongs(nav, SongListRequest.RemotePlaylist(p)) })
                    }
                }
            }
        }
        item {
            GroupTitle("我的歌单") { IconButton({ creating = true }) { Icon(Icons.Default.Add, "新建歌单") } }
        }
        item {
            val ownLists = lists.filterNot { it.isSpecial }
            GroupCard {
                if (ownLists.isEmpty()) Hint("还没有自建歌单，点右上角 + 新建")
                ownLists.forEachIndexed { i, p ->
                    if (i > 0) GroupDivider(start = 62.dp)
                    CardRow(p.name, Icons.AutoMirrored.Filled.QueueMusic, MaterialTheme.colorScheme.secondary, subtitle = "${p.songs.size} 首",
                        trailing = {
                            Row {
                                IconButton({ LocalLibraryStore.movePlaylist(p.id, -1) }, enabled = i > 0) { Icon(Icons.Default.ArrowUpward, "上移") }
                                IconButton({ LocalLibraryStore.movePlaylist(p.id, 1) }, enabled = i < ownLists.size - 1) { Icon(Icons.Default.ArrowDownward, "下移") }
                                IconButton({ renaming = p }) { Icon(Icons.Default.Edit, "重命名") }
                                IconButton({ deleting = p }) { Icon(Icons.Default.Delete, "删除") }
                            }
                        }, onClick = { open(p) })
                }
            }
        }
        item { GroupTitle("导入歌单") }
        item { ImportRow { open(it) } }
    }
    if (creating) TextInputDialog("新建歌单", "歌单名", { creating = false }) { open(LocalLibraryStore.createPlaylist(it.trim())) }
    renaming?.let { p ->
        TextInputDialog("重命名歌单", "歌单名", { renaming = null }, p.name) { LocalLibraryStore.renamePlaylist(p.id, it.trim()) }
    }
    deleting?.let { p -> ConfirmDialog("删除歌单「${p.name}」？", { deleting = null }) { LocalLibraryStore.deletePlaylist(p.id) } }
}

/** 粘贴 Spotify / Apple Music 歌单链接 → 逐首匹配 → 存成本地歌单并打开。 */
@Composable
private fun ImportRow(onDone: (LocalPlaylist) -> Unit) {
    var link by remember { mutableStateOf("") }
    var progress by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    Row(Modifier.padding(horizontal = 20.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.brand_spotify), null, Modifier.size(28.dp))
        Image(painterResource(R.drawable.brand_applemusic), null, Modifier.padding(start = 6.dp).size(28.dp))
        OutlinedTextField(link, { link = it }, Modifier.weight(1f).padding(horizontal = 12.dp),
            label = { Text("粘贴 Spotify 或 Apple Music 歌单链接") }, singleLine = true)
        Button({
            val apple = AppleMusicApi.looksLikeAppleMusic(link)
            if (!apple && !SpotifyImporter.looksLikeSpotify(link)) { ToastCenter.show("没认出歌单链接"); return@Button }
            progress = "正在读取…"
            // 导入后要打开歌单，导航须在主线程
            scope.launch(Dispatchers.Main) {
                val onProgress = { d: Int, t: Int -> progress = "正在匹配 $d/$t" }
                runCatching { if (apple) AppleMusicApi.import(link, onProgress) else SpotifyImporter.import(link, onProgress) }
                    .onSuccess { r ->
                        val (p, _) = LocalLibraryStore.importRemotePlaylist(if (apple) "applemusic" else "spotify",
                            "${r.list.type}:${r.list.id}", r.list.name, r.matched)
                        ToastCenter.show("已导入「${p.name}」：匹配 ${r.matched.size} 首，未找到 ${r.unmatched.size} 首")
                        link = ""
                        onDone(p)
                    }
                    .onFailure { ToastCenter.show("导入失败：${it.message}") }
                progress = null
            }
        }, enabled = progress == null && link.isNotBlank()) { Text(progress ?: "导入") }
    }
}
