/*
 * Checks the Bilibili and Lx-backed Kuwo and Migu paths against the stub server: the music
 * ranking, playback and lyrics of a searched video, Kuwo paging, and a Migu result that cannot be
 * played directly.
 */
package apis

import com.beans.music.api.BilibiliApi
import com.beans.music.api.LxSearchApi
import com.beans.music.api.MultiSearch
import com.beans.music.core.Http
import com.beans.music.model.SongSource
import com.beans.music.player.LyricsRepository
import com.beans.music.player.PlayerController
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestStub

class BilibiliLxTest {
    /**
     * Referencing TestStub.server initialises the stub before any request is made.
     */
    init { TestStub.server }

    @Test
    fun `Bilibili music ranking lists the videos`() = runBlocking {
        val r = BilibiliApi.musicRanking()
        assertEquals(13, r.size)
        assertEquals("林夏《夏夜微风》" to "BV1stub00001", r[0].name to r[0].bvid)
    }

    @Test
    fun `a searched Bilibili video plays only with its headers, and gets lyrics from its title`() = runBlocking {
        val v = MultiSearch.search(SongSource.BILIBILI, "灯塔").single()
        // A searched video has no cid, yet resolveForPreload must still produce an audio URL.
        assertNull(v.biliCid)
        val url = PlayerController.resolveForPreload(v)!!.url
        assertTrue(BilibiliApi.isAudioHost(java.net.URI(url).host))
        // The audio host answers 200 only with the headers headersFor supplies; the bare request
        // below gets 403.
        assertEquals(200, Http.get(url, PlayerController.headersFor(url, true)).code)
        assertEquals(403, Http.get(url).code)
        // Lyrics are matched from the video's title.
        assertTrue(LyricsRepository.lyrics(v).any { it.text == "灯塔 第二句" })
    }

    @Test
    fun `Kuwo and Migu search page through results and play only through sources`() = runBlocking {
        assertEquals(listOf("Night Drive", "Neon Lights", "Slow Motion"), MultiSearch.search(SongSource.KUWO, "Luna Park").map { it.name })
        // With 2 and 2 as the paging arguments only the third of the three results remains.
        assertEquals(listOf("Slow Motion"), LxSearchApi.kuwo("Luna Park", 2, 2).map { it.name })
        val migu = MultiSearch.search(SongSource.MIGU, "Live").single()
        assertEquals("林夏 / 陈默" to SongSource.MIGU, migu.artists to migu.source)
        // Migu results get no URL from the player.
        assertNull(PlayerController.resolveForPreload(migu))
    }
}
