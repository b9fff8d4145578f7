/*
 * Calls QQMusicApi and the search, discover and artist helpers against the TestStub server. Every
 * test starts logged out with the region block reset; a test that needs an account signs in
 * through qqLogin. Covered are search and hot keys, artist pages, top lists and playlists, the
 * home feed, personal lists, lyrics, comment paging, the bitrate ladder for official URLs, and the
 * counter of region refusals that blocks official requests.
 */
package qq

import com.beans.music.api.MultiSearch
import com.beans.music.api.QQMusicApi
import com.beans.music.api.fetchHotKeys
import com.beans.music.api.artistAlbums
import com.beans.music.api.searchAlbums
import com.beans.music.api.searchArtists
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.model.Artist
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.SongSource
import com.beans.music.ui.SongListRequest
import com.beans.music.ui.loadArtist
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import testutil.TestStub

class QQMusicApiTest {
    @BeforeEach
    fun loggedOut() {
        TestStub.server
        QQMusicAuth.logout()
        QQMusicApi.resetRegionBlock()
    }

    @Test
    fun `songs, artists and albums are searched and searches feed the hot keys`() = runBlocking {
        val songs = MultiSearch.search(SongSource.QQ, "林夏")
        assertEquals(listOf("夏夜微风", "萤火", "旧街", "夏夜微风 (Live)"), songs.map { it.name })
        assertEquals("0039Med0000001", songs[0].qqMediaMid)
        assertEquals(8.0, songs[0].duration)
        assertTrue(songs[2].isVIP)
        // The search above must add its keyword to the hot keys, so this check depends on running
        // after it.
        assertTrue("林夏" in fetchHotKeys(10))
        val artist = QQMusicApi.searchArtists("林夏", 5).first()
        assertEquals("0025NhlN2yWrP4", artist.id)
        assertTrue(artist.coverURL!!.startsWith("https://"))
        assertEquals("陈默", QQMusicApi.searchAlbums("城市灯火", 5).single().artistName)
    }

    @Test
    fun `artist page lists hot songs, albums and the artist mix`() = runBlocking {
        assertEquals(4, loadArtist(Artist("0025NhlN2yWrP4", "林夏", null, SongSource.QQ)).size)
        assertEquals(listOf("夏夜微风"), artistAlbums("0025NhlN2yWrP4", 10, "林夏").map { it.name })
        val mix = SongListRequest.QQArtistMix("Luna Park", null).load()
        assertEquals(listOf("Night Drive", "Neon Lights", "Slow Motion"), mix.map { it.name })
    }

    @Test
    fun `discover shows top lists, hot playlists and the home feed`() = runBlocking {
        val tops = QQMusicApi.topLists()
        assertEquals(listOf("热歌榜", "新歌榜", "飙升榜"), tops.map { it.name })
        assertEquals(listOf("城市灯火", "夏夜微风", "Night Drive"), tops[0].topSongNames)
        assertEquals(4, SongListRequest.QQTop(27, "新歌榜", null).load().size)
        val hot = QQMusicApi.hotPlaylists(2)
        assertEquals(listOf("夏日午后", "深夜电台"), hot.map { it.name })
        assertTrue(hot.all { it.coverURL!!.startsWith("https://") })
        val feed = QQMusicApi.homeFeed()
        assertEquals(listOf("热门歌单", "新歌推荐"), feed.map { it.title })
        assertEquals(6, feed[1].songs.size)
    }

    @Test
    fun `a logged-in account gets its daily 30, radar, guess and similar lists`() = runBlocking {
        qqLogin(10005)
        // Removes anything stored under this key before the daily request, so a value kept from an
        // earlier run cannot stand in for the result.
        Prefs.remove("beans.qq.daily.v1")
        val daily = QQMusicApi.dailyForYou(30)
        assertEquals("qq_daily", daily.kind)
        // 30 is requested but 13 come back, so the size follows what the server returns.
        assertEquals(13, daily.songs.size)
        assertEquals(12, SongListRequest.QQRadar.load().size)
        assertEquals(13, SongListRequest.QQGuess.load().size)
        val seed = daily.songs.first { it.qqMid == "0039Mid0000001" }
        val similar = SongListRequest.QQSimilar(seed).load()
        // The seed song itself is left out of its own similar list.
        assertTrue(similar.none { it.identityKey == seed.identityKey })
        assertEquals("萤火", similar.first().name)
    }

    @Test
    fun `lyrics come back as LRC text`() = runBlocking {
        val lrc = QQMusicApi.lyric("0039Mid0000001")!!
        assertTrue(lrc.startsWith("[ti:夏夜微风]\n[ar:林夏]\n[00:00.00]夏夜微风\n"), lrc)
        // An unknown mid gives null rather than an empty string.
        assertNull(QQMusicApi.lyric("0039Mid9999999"))
    }

    @Test
    fun `comments page through with hot ones first and emoji codes removed`() = runBlocking {
        val first = QQMusicApi.comments(100001, 0, 10)
        // 3 hot + 10 latest, two of which are also hot.
        assertEquals(11, first.comments.size)
        // The merged duplicates keep their hot flag, so exactly 3 comments are hot, and the first
        // one listed is hot.
        assertEquals(3, first.comments.count { it.isHot })
        assertEquals("《夏夜微风》第 8 条评论", first.comments[0].content)
        assertTrue(first.hasMore)
        // Page 2 with size 10 starts at the 21st latest comment. Only one is left there, so
        // hasMore is false.
        val last = QQMusicApi.comments(100001, 2, 10)
        assertEquals(listOf("听众21"), last.comments.map { it.nickname })
        assertFalse(last.hasMore)
    }

    @Test
    fun `official URL steps down the bitrate ladder to what the account may play`() = runBlocking {
        val r = QQMusicApi.songURLResult("0039Mid0000001", null, BeansAudioQuality.LOSSLESS)!!
        assertEquals("M500", r.br)
        // Asking for LOSSLESS while logged out tries F000, then M800, then M500, and stops at the
        // first one that gives a URL.
        assertEquals(listOf("F000", "M800", "M500"), r.attemptedBRs)
        assertEquals("audio/wav", Http.get(r.url).header("Content-Type"))
        // Members-only songs give no URL, which is not a region refusal.
        assertNull(QQMusicApi.songURLResult("0039Mid0000003", null, BeansAudioQuality.STANDARD))
        // A refusal for members only must leave the region counter at 0.
        assertEquals(0, QQMusicApi.regionStrikes)
    }

    @Test
    fun `three region refusals stop official requests until reset`() = runBlocking {
        // Three refusals in a row for this song set regionBlocked.
        repeat(3) { assertNull(QQMusicApi.songURLResult("0039Mid0000006", null, BeansAudioQuality.HIGHER)) }
        assertTrue(QQMusicApi.regionBlocked)
        // While blocked, even a song that played above gets null, until resetRegionBlock clears
        // the block.
        assertNull(QQMusicApi.songURLResult("0039Mid0000001", null, BeansAudioQuality.HIGHER))
        QQMusicApi.resetRegionBlock()
        assertNotNull(QQMusicApi.songURLResult("0039Mid0000001", null, BeansAudioQuality.HIGHER))
    }
}
