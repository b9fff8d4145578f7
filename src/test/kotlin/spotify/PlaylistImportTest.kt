/*
 * Checks the importing of playlists and albums from music links against the local test server.
 * Apple Music playlists are fetched and matched into songs, and Apple Music charts load. Link
 * parsers accept some shapes and refuse others. The Spotify matcher's scoring is pinned with four
 * tracks, and a refused Apple Music token is replaced. Every test here reaches that server, so the
 * class's init starts it before any test body runs.
 */
package spotify

import com.beans.music.applemusic.AppleMusicApi
import com.beans.music.core.Prefs
import com.beans.music.spotify.SpotifyImporter
import com.beans.music.spotify.SpotifyImporter.SpotifyTrack
import com.beans.music.ui.AppleMusicHomeCache
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import stub.AppleStub
import testutil.TestStub

class PlaylistImportTest {
    /**
     * Reading TestStub.server starts the shared server once per JVM and points the app's service
     * hosts and account server at it, so later network calls land there.
     */
    init { TestStub.server }

    private fun names(r: SpotifyImporter.Result) = r.matched.map { it.name }

    @Test
    fun `an Apple Music link becomes a matched song list`() = runBlocking {
        val r = AppleMusicApi.import("https://music.apple.com/cn/playlist/城市夜色/pl.5tub0001")
        assertEquals("城市夜色", r.list.name)
        // Four tracks come back as matched songs in playlist order, while one ends up in
        // unmatched, where it is identified by its title rather than a song name.
        assertEquals(listOf("城市灯火", "晚班地铁", "雨后", "Neon Lights"), names(r))
        assertEquals(listOf("Ghost Harbor"), r.unmatched.map { it.title })
    }

    @Test
    fun `Apple Music charts load`() = runBlocking {
        // force = true makes charts load fresh rather than reuse earlier results for "cn".
        val c = AppleMusicHomeCache.charts("cn", force = true)
        assertEquals("热门歌曲", c.songsTitle)
        assertEquals(listOf("城市灯火", "夏夜微风", "Neon Lights", "远方的海", "Night Drive"), c.songs.map { it.title })
        // Every cover URL must carry the 300x300 artwork size. The !! makes a null cover fail the
        // test.
        assertTrue(c.songCovers.all { it!!.endsWith("300x300bb.jpg") })
        assertEquals(listOf("全球百大单曲", "城市夜色"), c.playlists.map { it.name })
    }

    @Test
    fun `links are parsed, broken ones refused`() {
        assertEquals("album" to "abcdefghij12", SpotifyImporter.parseLink("spotify:album:abcdefghij12"))
        // The query string after the id is dropped.
        assertEquals("playlist" to "37i9dQZF1DX", SpotifyImporter.parseLink("https://open.spotify.com/playlist/37i9dQZF1DX?si=1"))
        // Track links are refused, so only album and playlist links parse.
        assertNull(SpotifyImporter.parseLink("https://open.spotify.com/track/37i9dQZF1DX"))
        // An id as short as "short" is refused.
        assertNull(SpotifyImporter.parseLink("https://open.spotify.com/playlist/short"))
        // For Apple Music the region, kind and id come from the path, and the ?i= query is
        // ignored.
        assertEquals(AppleMusicApi.Ref("us", "album", "1500001"), AppleMusicApi.parseLink("https://music.apple.com/us/album/1500001?i=2"))
        // A link without a scheme still parses.
        assertEquals(AppleMusicApi.Ref("jp", "playlist", "pl.u-abc_1"), AppleMusicApi.parseLink("music.apple.com/jp/playlist/pl.u-abc_1"))
        // A link with no region segment before the kind is refused.
        assertNull(AppleMusicApi.parseLink("https://music.apple.com/playlist/x/pl.abc"))
        // Artist links are refused.
        assertNull(AppleMusicApi.parseLink("https://music.apple.com/us/artist/x/12345"))
    }

    @Test
    fun `matching weighs version tags and duration`() = runBlocking {
        val tracks = listOf(
            SpotifyTrack("Night Drive", "Luna Park", 20.0),          // 歌手对、时长差 12 秒：仍收
            SpotifyTrack("Night Drive (Live)", "Luna Park", 20.0),   // 多了现场版标签：不收
            SpotifyTrack("Night Drive", "Someone Else", 8.0),        // 歌手不对但时长吻合：收
            SpotifyTrack("Night Drive", "Someone Else", 50.0),       // 歌手不对、时长差太多：不收
        )
        // The second argument is the progress callback. It takes two values and is ignored here.
        val r = SpotifyImporter.matchList(SpotifyImporter.SpotifyList("playlist", "t", "t", tracks), { _, _ -> })
        assertEquals(listOf("Night Drive"), names(r))
        // Unmatched holds the very input tracks in input order, here the live version and the
        // far-off duration.
        assertEquals(listOf(tracks[1], tracks[3]), r.unmatched)
        // A progress callback that throws ends the import, and with it the progress.
        assertThrows(IllegalStateException::class.java) {
            runBlocking { SpotifyImporter.matchList(SpotifyImporter.SpotifyList("playlist", "t", "t", tracks), { _, _ -> error("stop") }) }
        }
        // After the import ends with the thrown error, progress is back to null rather than left
        // at its last value.
        assertNull(SpotifyImporter.progress.value)
    }

    @Test
    fun `a refused Apple Music token is fetched again`() = runBlocking {
        AppleMusicApi.fetch(AppleMusicApi.Ref("us", "album", "1500001"))
        // The token in use is kept in Prefs under this key after the first fetch.
        val old = Prefs.string("beans.appleMusic.token")
        AppleStub.expireToken()
        val list = AppleMusicApi.fetch(AppleMusicApi.Ref("us", "album", "1500001"))
        // The fetch still returns all 3 tracks after the server refuses the old token, and the key
        // now holds a different token, so a new one was fetched and stored.
        assertEquals(3, list.tracks.size)
        assertNotEquals(old, Prefs.string("beans.appleMusic.token"))
    }
}
