/*
 * Covers DownloadManager and favourite toggling. The first test enqueues a download and waits on
 * the downloads flow for it to appear, then checks the file's size and folder, plays it, and
 * clears it. The second toggles a NetEase song logged out, where it stays unliked, and logged in,
 * where the account's liked playlist gains and then loses the song. It then checks that a Bilibili
 * song goes into the local love list instead.
 */
package player

import com.beans.music.auth.NetEaseAuth
import com.beans.music.desktop.toggleFavorite
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.api.NetEaseApi
import com.beans.music.core.parseCookieHeader
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import player.P.song
import player.P.st
import player.P.ui
import player.P.waitFor
import testutil.TestStub
import java.io.File

class LibraryTest {
    /**
     * Reading TestStub.server forces the TestStub object to initialise before any test sends a
     * request.
     */
    init { TestStub.server }

    @Test
    fun `a download lands as a file, shows in the list, plays from there and is cleared`() = runBlocking {
        // Clearing first means the count of 1 returned at the end can only be this test's file.
        DownloadManager.clearAllDownloads()
        val s = song("s2")
        DownloadManager.enqueue(s)
        // Polls until the downloads list holds an entry with the song's identityKey; only after
        // that is localPathFor expected to be non-null.
        waitFor(what = "download") { DownloadManager.downloads.value.any { it.identityKey == s.identityKey } }
        val path = DownloadManager.localPathFor(s)!!
        // Requiring more than 100 000 bytes rejects an empty or error body saved as a file.
        assertTrue(File(path).length() > 100_000)
        assertTrue(File(path).parentFile.path.endsWith("Music/tuoz1Music"))
        assertTrue(DownloadManager.isDownloaded(s))

        ui { PlayerController.play(listOf(s)) }
        waitFor(what = "local playback") { st.isPlaying }
        assertEquals("本地", st.sourceLabel)
        ui { PlayerController.pause() }

        // clearAllDownloads returns how many downloads it removed, which here is only the one
        // enqueued above.
        assertEquals(1, DownloadManager.clearAllDownloads())
        assertFalse(File(path).exists())
        assertTrue(DownloadManager.downloads.value.isEmpty())
    }

    @Test
    fun `favourites toggle on the song's platform list, others in the love list`() = runBlocking {
        NetEaseAuth.logout()
        val ne = song("s5")
        toggleFavorite(ne)   // logged out: NetEase refuses the like
        assertFalse(FavoritesStore.isFavorite(ne))
        NetEaseAuth.completeWebLogin(parseCookieHeader("MUSIC_U=stubMusicU9001"))
        kotlinx.coroutines.delay(1500)   // the store loads the account's liked list after login
        toggleFavorite(ne)
        assertTrue(FavoritesStore.isFavorite(ne))
        assertEquals(ne.id, FavoritesStore.neteaseFavoriteSongs.value.first().id)
        // The like reached the account's liked playlist on NetEase.
        val likedId = NetEaseApi.userPlaylists(9001).first { it.isNetEaseLikedPlaylist }.id
        // The account's liked playlist on the server must hold exactly this song, and after the
        // next toggle it must be empty.
        assertEquals(listOf(ne.id), NetEaseApi.playlistTracks(likedId).map { it.id })
        toggleFavorite(ne)
        assertFalse(FavoritesStore.isFavorite(ne))
        assertEquals(emptyList<Long>(), NetEaseApi.playlistTracks(likedId).map { it.id })

        val bili = song("s7", SongSource.BILIBILI)
        // If an earlier run left this song in the love list, one toggle removes it, so the toggle
        // below always adds it.
        if (LocalLibraryStore.isInLove(bili)) toggleFavorite(bili)
        toggleFavorite(bili)
        assertTrue(LocalLibraryStore.isInLove(bili))
    }
}
