/*
 * Tests NetEase login from a pasted cookie against the stub: the account, own playlists, daily
 * picks, personal FM and home playlists, a rejected cookie, and the 15-minute playlist cache.
 * Logging out and flushing after each test keeps one test's login out of the next.
 */
package apis

import com.beans.music.api.NetEaseApi
import com.beans.music.auth.NetEaseAuth
import com.beans.music.core.ApiException
import com.beans.music.core.Prefs
import com.beans.music.core.parseCookieHeader
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import com.beans.music.ui.SongListRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import testutil.TestStub

class NetEaseAccountTest {
    init { TestStub.server }

    /**
     * Parses a header with MUSIC_U and __csrf into a cookie map; the cache test's key assumes this
     * login's uid is 9001.
     */
    private suspend fun login() = NetEaseAuth.completeWebLogin(parseCookieHeader("MUSIC_U=stubMusicU9001; __csrf=c1"))

    @AfterEach
    fun logout() { NetEaseAuth.logout(); Prefs.flush() }

    @Test
    fun `login from a pasted cookie loads the account and own playlists, logout clears them`() = runBlocking {
        login()
        assertEquals("豆豆", NetEaseAuth.user.value?.nickname)
        assertTrue(NetEaseAuth.isLoggedIn.value)
        // 「我喜欢的音乐」不显示
        assertEquals(listOf("夏日午后", "通勤路上"), NetEaseAuth.playlists.value.map { it.name })
        NetEaseAuth.logout()
        assertFalse(NetEaseAuth.isLoggedIn.value)
        // After logout the account lookup returns null.
        assertNull(NetEaseApi.account())
    }

    @Test
    fun `logged in, daily picks, personal FM and merged home playlists load`() = runBlocking<Unit> {
        login()
        assertEquals(10, SongListRequest.Daily(SongSource.NETEASE).load().size)
        assertEquals(13, SongListRequest.PersonalFM(SongSource.NETEASE).load().size)
        val home = NetEaseApi.recommendedHomePlaylists(loggedIn = true, count = 18)
        // Ids are sorted, so only the set of merged playlists is checked.
        assertEquals(listOf(7001L, 7002L, 7003L, 7004L), home.map { it.id }.sorted())
        NetEaseAuth.logout()
        // Daily picks require login; logged out they throw ApiException.
        assertThrows<ApiException> { runBlocking { NetEaseApi.dailyRecommend() } }
    }

    @Test
    fun `login needs a MUSIC_U cookie that names an account`() = runBlocking {
        // A cookie without MUSIC_U and one whose MUSIC_U names no account both throw, leaving the
        // user logged out.
        assertThrows<ApiException> { runBlocking { NetEaseAuth.completeWebLogin(mapOf("__csrf" to "c1")) } }
        assertThrows<ApiException> { runBlocking { NetEaseAuth.completeWebLogin(mapOf("MUSIC_U" to "nobody")) } }
        assertFalse(NetEaseAuth.isLoggedIn.value)
    }

    @Test
    fun `own playlists come from the cache for 15 minutes`() = runBlocking {
        login()
        // Writes a cache entry timestamped ageMs ago under the uid's key.
        fun cache(ageMs: Long) = Prefs.putString("beans.netease.playlistCache.9001", Prefs.json.encodeToString(
            NetEaseAuth.PlaylistCacheEntry.serializer(),
            NetEaseAuth.PlaylistCacheEntry(System.currentTimeMillis() - ageMs, listOf(Playlist(1, "缓存")))))
        // 14 minutes old is within 15, so loadLibrary serves the cached list.
        cache(14 * 60_000L)
        NetEaseAuth.loadLibrary()
        assertEquals(listOf("缓存"), NetEaseAuth.playlists.value.map { it.name })
        // 16 minutes old is stale, so loadLibrary fetches the stub's playlists again.
        cache(16 * 60_000L)
        NetEaseAuth.loadLibrary()
        assertEquals(listOf("夏日午后", "通勤路上"), NetEaseAuth.playlists.value.map { it.name })
    }
}
