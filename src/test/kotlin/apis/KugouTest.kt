/*
 * Tests the Kugou integration against the stub: a login restored from Prefs, search with
 * per-quality hashes, discover and song lists, playlist ordering, playback and lyrics.
 * restoredLogin writes the login keys once before all tests of the class. One test logs out, so
 * any test running after it sees a logged-out KugouMusicAuth.
 */
package apis

import com.beans.music.api.KugouMusicApi
import com.beans.music.api.MultiSearch
import com.beans.music.api.PlaylistSongComparator
import com.beans.music.auth.KugouMusicAuth
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.model.Artist
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayerController
import com.beans.music.ui.SongListRequest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import testutil.TestStub

class KugouTest {
    companion object {
        /** 酷狗没有登录页：登录态只能从 Prefs 恢复，所以在第一次用到 KugouMusicAuth 前写好。 */
        @JvmStatic
        @BeforeAll
        fun restoredLogin() {
            // Initialises the stub before the prefs are written.
            TestStub.server
            // Cookie map with token and userid, plus nickname and VIP label, all under the keys
            // KugouMusicAuth restores from.
            Prefs.putStringMap("beans.kugou.cookie.v1", mapOf("token" to "tk", "userid" to "42"))
            Prefs.putString("beans.kugou.nickname", "酷狗用户")
            Prefs.putString("beans.kugou.vip", "VIP")
        }
    }

    @Test
    fun `a restored Kugou login is shown and sent, and logout clears it`() = runBlocking {
        assertTrue(KugouMusicAuth.isLoggedIn.value)
        assertEquals("酷狗用户" to "VIP", KugouMusicAuth.nickname.value to KugouMusicAuth.vipLabel.value)
        // Daily list loaded while logged in, kept to compare with the logged-out result.
        val mine = SongListRequest.Daily(SongSource.KUGOU).load()
        KugouMusicAuth.logout()
        // Logout empties the cookie header and clears the VIP label.
        assertEquals("", KugouMusicAuth.cookieHeader)
        assertEquals(false to null, KugouMusicAuth.isLoggedIn.value to KugouMusicAuth.vipLabel.value)
        // The daily list must differ once logged out, showing that the cookie was sent before.
        assertNotEquals(mine, SongListRequest.Daily(SongSource.KUGOU).load())
        // Persists the cleared login state.
        Prefs.flush()
    }

    @Test
    fun `search returns Kugou songs with their quality hashes`() = runBlocking {
        val r = MultiSearch.search(SongSource.KUGOU, "城市灯火")
        assertEquals(listOf("城市灯火", "晚班地铁", "雨后"), r.map { it.name })
        // Each song carries a hash for 128k, 320k and flac, and its main hash equals the 128k one.
        assertEquals(setOf("128k", "320k", "flac"), r[0].kugouQualityHashes?.keys)
        assertEquals(r[0].kugouHash, r[0].kugouQualityHashes?.get("128k"))
    }

    @Test
    fun `discover and song lists load playlists, ranks, artists and FM`() = runBlocking {
        // 18 are asked for and the stub holds 4.
        assertEquals(4, KugouMusicApi.recommendPlaylists(18).size)
        val rank = KugouMusicApi.topLists(20)[0]
        assertEquals("热歌榜", rank.name)
        assertEquals(6, SongListRequest.KugouRank(rank.id, rank.name, rank.coverURL).load().size)
        val pl = SongListRequest.RemotePlaylist(Playlist(7002, "深夜电台", source = SongSource.KUGOU)).load()
        assertEquals(listOf("晚班地铁", "Neon Lights", "Slow Motion", "灯塔"), pl.map { it.name })
        assertEquals(3, SongListRequest.ArtistDetail(Artist("kugou-3522", "Luna Park", null, SongSource.KUGOU)).load().size)
        assertEquals(13, SongListRequest.PersonalFM(SongSource.KUGOU).load().size)
    }

    @Test
    fun `playlist tracks sort by fsort, then sort, then position`() {
        // Worked order: the first item falls back to sort, whose string "3" reads as 3; the second
        // uses fsort 1 despite sort 9; the third uses position 2; sorted this gives 1, 2, 3.
        val items = listOf("""{"sort":"3"}""", """{"fsort":1,"sort":9}""", """{"position":2}""").map(::JSONObject)
        assertEquals(listOf(1, 2, 3), items.sortedWith(PlaylistSongComparator()).map {
            // with brings KugouMusicApi's int and pick helpers into scope.
            with(KugouMusicApi) { int(it.pick("fsort", "sort", "position")) }
        })
    }

    @Test
    fun `player gets a Kugou URL, not for an unpaid VIP song, and Kugou lyrics load`() = runBlocking {
        val songs = KugouMusicApi.searchSongs("夏夜微风", 10)
        assertEquals(200, Http.get(PlayerController.resolveForPreload(songs[0])!!.url).code)
        // 旧街 is the unpaid VIP song, so the player gets no URL for it.
        assertNull(PlayerController.resolveForPreload(songs.first { it.name == "旧街" }))
        assertTrue(LyricsRepository.lyrics(songs.first { it.name == "萤火" }).any { it.text == "萤火 第二句" })
    }
}
