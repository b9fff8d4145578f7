/*
 * Tests NetEase search, discover lists, song lists, playback and lyrics against the stub server.
 * Search results carry artists, album, cover and duration. Top lists, albums and artists load
 * through SongListRequest, and a free-trial clip is refused by the player even though a URL
 * exists. Lyrics carry translations, and a Kuwo song lacking a cover gets the NetEase cover.
 */
package apis

import com.beans.music.api.MultiSearch
import com.beans.music.api.LxSearchApi
import com.beans.music.api.NetEaseApi
import com.beans.music.core.Http
import com.beans.music.model.Album
import com.beans.music.model.Artist
import com.beans.music.model.Playlist
import com.beans.music.model.SongSource
import com.beans.music.player.CoverRepository
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayerController
import com.beans.music.ui.SongListRequest
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestStub

class NetEaseTest {
    init { TestStub.server }

    @Test
    fun `search returns NetEase songs with artists, album, cover and duration`() = runBlocking {
        val r = MultiSearch.search(SongSource.NETEASE, "Night Drive")
        assertEquals(listOf("Night Drive", "Neon Lights", "Slow Motion"), r.map { it.name })
        with(r[0]) {
            assertEquals("Luna Park" to "Night Drive", artists to album)
            // duration is a Double in seconds.
            assertEquals(8.0, duration)
            assertNotNull(coverURL)
        }
    }

    @Test
    fun `discover shows recommended playlists and top lists when logged out`() = runBlocking {
        // count = 2 keeps only the first two recommended playlists.
        assertEquals(listOf("夏日午后", "深夜电台"), NetEaseApi.recommendedHomePlaylists(loggedIn = false, count = 2).map { it.name })
        assertEquals(listOf("热歌榜", "新歌榜", "飙升榜"), NetEaseApi.topLists().map { it.name })
    }

    @Test
    fun `song lists load a top list, an album and an artist`() = runBlocking {
        val top = NetEaseApi.topLists()[0]
        // A top list loads as an ordinary remote playlist built from its id, name and cover.
        val hot = SongListRequest.RemotePlaylist(Playlist(top.id, top.name, top.coverURL)).load()
        assertEquals(listOf("城市灯火", "夏夜微风", "Night Drive", "远方的海", "晚班地铁", "Neon Lights"), hot.map { it.name })
        val album = SongListRequest.AlbumDetail(Album("netease-3003", "Night Drive", "Luna Park", null, SongSource.NETEASE)).load()
        assertEquals(3, album.size)
        val artist = SongListRequest.ArtistDetail(Artist("6452", "林夏", null, SongSource.NETEASE)).load()
        assertEquals(listOf("夏夜微风", "萤火", "旧街", "夏夜微风 (Live)"), artist.map { it.name })
    }

    @Test
    fun `player plays a NetEase URL but refuses a free-trial clip`() = runBlocking {
        val songs = NetEaseApi.search("Night Drive", 10)
        val url = PlayerController.resolveForPreload(songs[0])?.url
        assertEquals(200, Http.get(url!!).code)
        val trial = songs.first { it.name == "Slow Motion" }
        // The stub marks Slow Motion as a free trial that still has a URL, and resolveForPreload
        // must refuse it anyway.
        assertTrue(NetEaseApi.songURLInfo(listOf(trial.id), "standard").getValue(trial.id).let { it.freeTrial && it.url != null })
        assertNull(PlayerController.resolveForPreload(trial))
    }

    @Test
    fun `lyrics come with their translation and missing covers are found on NetEase`() = runBlocking {
        val lines = LyricsRepository.lyrics(NetEaseApi.search("夏夜微风", 1)[0])
        assertEquals("Summer night breeze", lines.first { it.text == "夏夜微风" }.translation)
        val kuwo = LxSearchApi.kuwo("城市灯火", 1, 1)[0]
        // The Kuwo result has no cover, so CoverRepository must use the cover of the NetEase song
        // with that title.
        assertNull(kuwo.coverURL)
        assertEquals(NetEaseApi.search("城市灯火", 1)[0].coverURL, CoverRepository.coverFor(kuwo))
    }
}
