/*
 * Keeps one favorite-song list per platform as a state flow saved in preferences. QQ's list is
 * refreshed on each login signal, and NetEase's on each non-null user. toggle asks the song's
 * platform first and updates and saves the local list only when that succeeds. Songs from sources
 * without a list use the local library's love playlist instead.
 */
package com.beans.music.store

import com.beans.music.api.NetEaseApi
import com.beans.music.api.QQMusicApi
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * 三个平台各自的「我喜欢」（持久化，登录后从平台拉取）；收藏/取消收藏走歌曲所属平台，
 * 其余来源记在本地「我的收藏」。
 */
object FavoritesStore {
    private const val KEY = "beans.favorites."
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Each list is loaded once from key beans.favorites.<raw>; a missing entry starts empty.
     */
    private val lists = SongSource.platforms.associateWith { MutableStateFlow(Prefs.obj<List<Song>>(KEY + it.raw) ?: emptyList()) }

    val neteaseFavoriteSongs: StateFlow<List<Song>> = lists.getValue(SongSource.NETEASE)
    val qqFavoriteSongs: StateFlow<List<Song>> = lists.getValue(SongSource.QQ)
    val kugouFavoriteSongs: StateFlow<List<Song>> = lists.getValue(SongSource.KUGOU)

    init {
        scope.launch {
            QQMusicAuth.isLoggedIn.collect { if (it) runCatching { set(SongSource.QQ, QQMusicApi.favoriteSongs()) } }
        }
        scope.launch {
            // 网易云的「我喜欢」是名为「我喜欢的音乐」的歌单
            NetEaseAuth.user.collect { u ->
                if (u != null) runCatching {
                    // Without a playlist of that exact name, the NetEase list stays as it was.
                    val liked = NetEaseApi.userPlaylists(u.uid).firstOrNull { it.name == "我喜欢的音乐" } ?: return@runCatching
                    set(SongSource.NETEASE, NetEaseApi.playlistTracks(liked.id))
                }
            }
        }
    }

    fun isFavorite(song: Song): Boolean =
        lists[song.source]?.value?.any { it.identityKey == song.identityKey } ?: LocalLibraryStore.isInLove(song)

    suspend fun toggle(song: Song) {
        val list = lists[song.source]
        if (list == null) {
            if (LocalLibraryStore.isInLove(song)) LocalLibraryStore.removeSong(LocalLibraryStore.LOVE_ID, song)
            else LocalLibraryStore.addSong(song, LocalLibraryStore.LOVE_ID)
            return
        }
        // liked is the new state: true when the song is not yet in the list.
        val liked = list.value.none { it.identityKey == song.identityKey }
        if (song.source == SongSource.QQ && !runCatching { QQMusicApi.likeSongs(listOf(song), liked) }.getOrDefault(false)) {
            ToastCenter.show("QQ 音乐收藏失败，请确认已登录")
            return
        }
        // Kugou songs pass both checks and change only locally.
        if (song.source == SongSource.NETEASE && runCatching { NetEaseApi.likeSong(song.id, liked) }.isFailure) {
            ToastCenter.show("网易云收藏失败，请确认已登录")
            return
        }
        set(song.source, if (liked) listOf(song) + list.value else list.value.filterNot { it.identityKey == song.identityKey })
    }

    private fun set(source: SongSource, songs: List<Song>) {
        lists.getValue(source).value = songs
        Prefs.putObj(KEY + source.raw, songs)
    }
}
