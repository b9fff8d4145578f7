/*
 * Keeps the signed-in account and its playlists as observable flows, and persists both to Prefs so
 * they survive restarts. Login runs through finishLogin, either directly or through
 * completeWebLogin after cookies are imported: it fetches the account with retries, then fetches
 * playlists, filters them, publishes them and saves them. The per-user playlist cache is keyed by
 * uid and carries a save time. loadLibrary uses that time to decide whether to call the network.
 * logout clears the flows, the cookies and both stored keys.
 */
package com.beans.music.auth

import com.beans.music.api.NetEaseApi
import com.beans.music.core.ApiException
import com.beans.music.core.Prefs
import com.beans.music.model.NetEaseUser
import com.beans.music.model.Playlist
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable

/**
 * 网易云账号状态：登录 → 拉取账号 → 拉取歌单（均持久化到 Prefs） → 退出。
 * 启动时恢复上次登录用户，歌单优先显示缓存。
 */
object NetEaseAuth {

    private const val USER_KEY = "beans.user"
    private const val PLAYLIST_CACHE_PREFIX = "beans.netease.playlistCache."
    /**
     * 15 × 60 × 1000 = 900,000 ms, so a cache entry saved 10 minutes ago still counts as fresh.
     */
    private const val PLAYLIST_TTL_MS = 15L * 60 * 1000

    private val _user = MutableStateFlow<NetEaseUser?>(null)
    val user: StateFlow<NetEaseUser?> = _user.asStateFlow()
    private val _isLoggedIn = MutableStateFlow(false)
    val isLoggedIn: StateFlow<Boolean> = _isLoggedIn.asStateFlow()
    private val _playlists = MutableStateFlow<List<Playlist>>(emptyList())
    val playlists: StateFlow<List<Playlist>> = _playlists.asStateFlow()

    /**
     * The one-slot buffer lets tryEmit in finishLogin succeed without suspending while a
     * subscriber is still busy; with no subscriber the signal is not kept.
     */
    private val _loginDidUpdate = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    /** 登录后广播 */
    val loginDidUpdate: SharedFlow<Unit> = _loginDidUpdate.asSharedFlow()

    /**
     * Runs once, on first access to the object, so the stored login is restored before any flow is
     * read.
     */
    init {
        // 启动恢复：从 Prefs 读取上次登录用户
        val saved = Prefs.string(USER_KEY)?.let {
            // A stored user that cannot be decoded is treated as no saved login.
            runCatching { Prefs.json.decodeFromString(NetEaseUser.serializer(), it) }.getOrNull()
        }
        if (saved != null) {
            _user.value = saved
            _isLoggedIn.value = true
            // 先显示缓存歌单(忽略 TTL)
            _playlists.value = cachedPlaylists(saved.uid)?.playlists?.let { filterLiked(it) } ?: emptyList()
        }
    }

    private const val LIKED_PLAYLIST_NAME = "我喜欢的音乐"

    /** 移除名为"我喜欢的音乐"的歌单 */
    private fun filterLiked(list: List<Playlist>): List<Playlist> =
        list.filterNot { it.name == LIKED_PLAYLIST_NAME }

    private fun cacheKey(uid: Long): String = PLAYLIST_CACHE_PREFIX + uid

    @Serializable
    data class PlaylistCacheEntry(val savedAt: Long, val playlists: List<Playlist>)

    /**
     * Returns null both when no entry exists for the uid and when the stored text fails to decode.
     */
    internal fun cachedPlaylists(uid: Long): PlaylistCacheEntry? {
        val raw = Prefs.string(cacheKey(uid)) ?: return null
        return runCatching { Prefs.json.decodeFromString(PlaylistCacheEntry.serializer(), raw) }.getOrNull()
    }

    private fun savePlaylists(uid: Long, playlists: List<Playlist>) {
        val entry = PlaylistCacheEntry(System.currentTimeMillis(), playlists)
        Prefs.putString(cacheKey(uid), Prefs.json.encodeToString(PlaylistCacheEntry.serializer(), entry))
    }

    internal fun isFresh(entry: PlaylistCacheEntry) =
        System.currentTimeMillis() - entry.savedAt < PLAYLIST_TTL_MS

    /** 登录成功后调用：拉账号 + 歌单 */
    suspend fun finishLogin() {
        var account: NetEaseUser? = null
        // 拉账号最多 3 次，间隔 1.2s；最后一次失败直接抛出
        for (attempt in 0 until 3) {
            try {
                account = NetEaseApi.account()
                break
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Attempts 0 and 1 wait 1200 ms before retrying; the failure on attempt 2
                // propagates to the caller.
                if (attempt == 2) throw e
                delay(1200)
            }
        }
        // Reached with null only if account() returned null and the loop broke out.
        val u = account ?: throw ApiException("获取账号信息失败")
        // 歌单失败不阻断登录
        val pls = quiet { NetEaseApi.userPlaylists(u.uid) }.orEmpty()
        _user.value = u
        val filtered = filterLiked(pls)
        _playlists.value = filtered
        // An empty result is not written, so an earlier cache entry for this uid is kept.
        if (filtered.isNotEmpty()) savePlaylists(u.uid, filtered)
        _isLoggedIn.value = true
        Prefs.putString(USER_KEY, Prefs.json.encodeToString(NetEaseUser.serializer(), u))
        // Sent last, after the user, playlists, isLoggedIn and stored user are all updated.
        _loginDidUpdate.tryEmit(Unit)
    }

    /** 重新拉账号信息 */
    suspend fun refreshAccount() {
        // Does nothing unless a user is already signed in; a failed fetch leaves the current user
        // unchanged.
        val cur = _user.value ?: return
        val fresh = quiet { NetEaseApi.account() } ?: return
        _user.value = fresh
        Prefs.putString(USER_KEY, Prefs.json.encodeToString(NetEaseUser.serializer(), fresh))
        if (fresh.uid != cur.uid) _isLoggedIn.value = true
    }

    /** 加载/刷新歌单(缓存优先)。force=true 强制刷新 */
    suspend fun loadLibrary(force: Boolean = false) {
        val u = _user.value ?: return
        val cached = cachedPlaylists(u.uid)
        // 先显示缓存
        if (cached != null) _playlists.value = filterLiked(cached.playlists)
        // 非强制 + 缓存新鲜 -> 跳过网络
        if (!force && cached != null && isFresh(cached)) return
        // On network failure the cached list shown above stays in place.
        val fresh = quiet { NetEaseApi.userPlaylists(u.uid) } ?: return
        val filtered = filterLiked(fresh)
        // An empty fresh result neither replaces the shown list nor overwrites the cache.
        if (filtered.isNotEmpty()) {
            _playlists.value = filtered
            savePlaylists(u.uid, filtered)
        }
    }

    fun logout() {
        // The uid is read before the user is cleared, so the matching playlist cache can be
        // removed afterwards.
        val uid = _user.value?.uid
        // 清理登录 cookie
        NetEaseApi.clearCookies()
        _user.value = null
        _playlists.value = emptyList()
        _isLoggedIn.value = false
        Prefs.remove(USER_KEY)
        if (uid != null) Prefs.remove(cacheKey(uid))
    }

    /** 网页登录：导入 cookie 并拉取账号 */
    suspend fun completeWebLogin(cookies: Map<String, String>) {
        // Without a non-empty MUSIC_U cookie this throws before any cookie is imported.
        if (cookies["MUSIC_U"].isNullOrEmpty()) {
            throw ApiException("未检测到有效登录态，请先在网页中完成网易云登录")
        }
        NetEaseApi.importWebCookies(cookies)
        finishLogin()
    }

    /** 异常不抛出,返回 null（取消除外） */
    private suspend fun <T> quiet(block: suspend () -> T): T? = try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }
}
