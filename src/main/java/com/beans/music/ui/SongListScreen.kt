package com.beans.music.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.beans.music.api.MultiSearch
import com.beans.music.api.artistAlbums
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.desktop.toggleFavorite
import com.beans.music.model.Album
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val SORT_KEY = "beans.songList.sort"

/** 登记 [request] 并打开它的歌曲列表页。 */
fun openSongs(nav: NavHostController, request: SongListRequest) {
    nav.navigate("songs/" + SongListRequest.register(request))
}

/** 歌曲列表页：加载 [SongListRequest]，可排序、播放全部、导入外部歌单，每首歌有更多操作。 */
@Composable
fun SongListScreen(nav: NavHostController, key: Int) {
    val req = remember(key) { SongListRequest.get(key) } ?: return Hint("这个列表已失效，请返回重新打开")
    // 本地类列表随歌单库变化重新读取
    val lib by LocalLibraryStore.playlists.collectAsState()
    val history by PlayerController.history.collectAsState()
    var songs by remember(key) { mutableStateOf<List<Song>?>(null) }
    var failed by remember(key) { mutableStateOf<String?>(null) }
    LaunchedEffect(key, if (req.isLocal) lib else null, if (req == SongListRequest.History) history else null) {
        try {
            songs = req.load()
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            failed = e.message ?: "加载失败"
        }
    }
    var sort by remember { mutableStateOf(ListSort.from(Prefs.string(SORT_KEY))) }
    val shown = remember(songs, sort) { sort.apply(songs.orEmpty()) }
    // 歌手页另列 QQ 上的专辑
    val albums by produceState(emptyList<Album>(), key) { if (req is SongListRequest.ArtistDetail) value = artistAlbums(req.artist.id, 30, req.artist.name) }
    // 自己的歌单（含试听列表、我的收藏）与最近播放可从「更多」里移除
    val remove: ((Song) -> Unit)? = when (req) {
        is SongListRequest.Local -> { s -> LocalLibraryStore.removeSong(req.playlistId, s) }
        SongListRequest.History -> PlayerController::removeHistory
        else -> null
    }
    LazyColumn(Modifier.fillMaxSize()) {
        item {
            Row(Modifier.padding(start = 8.dp, end = 20.dp, top = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton({ nav.popBackStack() }) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回") }
                Cover(req.coverURL ?: shown.firstOrNull()?.coverURL, 120)
                Column(Modifier.weight(1f).padding(start = 20.dp)) {
                    Text(req.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.headlineMedium)
                    Text("${shown.size} 首", color = MaterialTheme.colorScheme.onSurfaceVariant)
                    Row(Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button({ PlayerController.play(shown, 0) }, enabled = shown.isNotEmpty()) {
                            Icon(Icons.Default.PlayArrow, null); Text("播放全部")
                        }
                        Box {
                            var open by remember { mutableStateOf(false) }
                            OutlinedButton({ open = true }) { Icon(Icons.AutoMirrored.Filled.Sort, null); Text(sort.label) }
                            DropdownMenu(open, { open = false }) {
                                ListSort.entries.forEach { s ->
                                    DropdownMenuItem({ Text(s.label) }, { sort = s; Prefs.putString(SORT_KEY, s.name); open = false })
                                }
                            }
                        }
                        req.importKey?.let { (source, id) ->
                            OutlinedButton({
                                val (list, isNew) = LocalLibraryStore.importRemotePlaylist(source, id, req.title, songs.orEmpty(), lxSource = !req.isExternal)
                                ToastCenter.show(if (isNew) "已导入到我的歌单「${list.name}」" else "已更新歌单「${list.name}」")
                            }, enabled = shown.isNotEmpty()) { Text("导入到我的歌单") }
                        }
                        if (req is SongListRequest.ArtistDetail) OutlinedButton({
                            openSongs(nav, SongListRequest.QQArtistMix(req.artist.name, req.coverURL))
                        }) { Text("歌手漫游") }
                        if (req == SongListRequest.History) OutlinedButton({ PlayerController.clearHistory() }, enabled = shown.isNotEmpty()) { Text("清空") }
                    }
                }
            }
        }
        if (albums.isNotEmpty()) {
            item { GroupTitle("专辑") }
            items(albums) { a -> ResultRow(a.name, a.trackCount?.let { "$it 首" }.orEmpty(), a.coverURL) { openSongs(nav, SongListRequest.AlbumDetail(a)) } }
            item { GroupTitle("热门歌曲") }
        }
        when {
            songs == null && failed != null -> item { Hint("加载失败：$failed") }
            songs == null -> item { Hint(if (req.isExternal) "正在逐首匹配可播放的歌曲…" else "加载中…") }
            shown.isEmpty() -> item { Hint("列表里还没有歌") }
        }
        itemsIndexed(shown) { i, s ->
            SongRow(nav, s, i, { PlayerController.play(shown, i) }, remove) { c ->
                songs = songs?.map { if (it.identityKey == s.identityKey) c else it }
            }
        }
    }
}

/** 一首歌的行：序号、封面、歌名歌手、来源、时长，右侧「更多」菜单。 */
@Composable
internal fun SongRow(nav: NavHostController, song: Song, index: Int, onClick: () -> Unit, onRemove: ((Song) -> Unit)? = null, onSwitched: (Song) -> Unit = {}) {
    var menu by remember { mutableStateOf(false) }
    var switching by remember { mutableStateOf(false) }
    // 收藏请求在菜单关闭后才返回，作用域要比菜单活得久
    val scope = rememberCoroutineScope()
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Text("${index + 1}", Modifier.width(36.dp), color = MaterialTheme.colorScheme.onSurfaceVariant)
        Cover(song.coverURL, 44)
        Column(Modifier.weight(1f).padding(start = 12.dp)) {
            Text(song.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodyLarge)
            Text(listOf(song.artists, song.album).filter { it.isNotEmpty() }.joinToString(" · "), maxLines = 1,
                overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        if (song.isVIP) Text("VIP", Modifier.padding(horizontal = 6.dp), color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.labelSmall)
        Text(song.source.displayName, Modifier.padding(horizontal = 8.dp), style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(song.formattedDuration, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        Box {
            IconButton({ menu = true }) { Icon(Icons.Default.MoreVert, "更多") }
            if (menu) SongMenu(nav, song, scope, onRemove, { menu = false }) { switching = true }
        }
    }
    if (switching) SwitchSourceDialog(song, { switching = false }, onSwitched)
}

@Composable
private fun SongMenu(nav: NavHostController, song: Song, scope: CoroutineScope, onRemove: ((Song) -> Unit)?, onDismiss: () -> Unit, onSwitch: () -> Unit) {
    var pick by remember { mutableStateOf(false) }
    DropdownMenu(true, onDismiss) {
        if (pick) {
            LocalLibraryStore.playlists.value.forEach { p ->
                DropdownMenuItem({ Text(p.name) }, {
                    ToastCenter.show(if (LocalLibraryStore.addSong(song, p.id) > 0) "已加入「${p.name}」" else "已在「${p.name}」中")
                    onDismiss()
                })
            }
            return@DropdownMenu
        }
        DropdownMenuItem({ Text("下一首播放") }, { PlayerController.playNext(song); onDismiss() })
        DropdownMenuItem({ Text("加到歌单…") }, { pick = true })
        DropdownMenuItem({ Text("收藏 / 取消收藏") }, { scope.launch { toggleFavorite(song) }; onDismiss() })
        DropdownMenuItem({ Text("下载") }, { DownloadManager.enqueue(song); onDismiss() })
        DropdownMenuItem({ Text("换个来源…") }, { onSwitch(); onDismiss() })
        if (song.source == SongSource.QQ) DropdownMenuItem({ Text("相似歌曲") }, { openSongs(nav, SongListRequest.QQSimilar(song)); onDismiss() })
        onRemove?.let { DropdownMenuItem({ Text("从列表移除") }, { it(song); onDismiss() }) }
    }
}

/** 在其他平台找同一首歌，点选后由 [SwitchSourceOnClick] 换掉。 */
@Composable
private fun SwitchSourceDialog(song: Song, onDismiss: () -> Unit, onSwitched: (Song) -> Unit) {
    val found by produceState<List<Song>?>(null, song) {
        value = MultiSearch.searchEach("${song.name} ${song.artists}", 5, MultiSearch.songSources - song.source).values.flatten()
    }
    AlertDialog(onDismiss, confirmButton = {}, dismissButton = { TextButton(onDismiss) { Text("取消") } },
        title = { Text("换个来源") },
        text = {
            val list = found
            when {
                list == null -> Text("正在各平台查找「${song.name}」…")
                list.isEmpty() -> Text("其他平台没有找到这首歌")
                else -> LazyColumn(Modifier.heightIn(max = 360.dp)) {
                    items(list) { c ->
                        Row(Modifier.fillMaxWidth().clickable(onClick = SwitchSourceOnClick(song, c) { onSwitched(c); onDismiss() })
                            .padding(vertical = 8.dp)) {
                            Text("${c.name} - ${c.artists}", Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(c.source.displayName, color = MaterialTheme.colorScheme.primary)
                        }
                    }
                }
            }
        })
}
