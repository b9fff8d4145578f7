/*
 * Starts AutoCache and Preloader, plays a loved 30 s song followed by a second song, and seeks
 * past the thresholds. It then waits until the next song has been preloaded and the loved song has
 * been cached as a download. Once the queue advances, the log must show that the preloaded resolve
 * was used. Finally it puts the love list, the autoCache flag and the downloads back as they were.
 */
package player

import com.beans.music.core.BeansLogger
import com.beans.music.player.AutoCache
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import com.beans.music.player.Preloader
import com.beans.music.store.LocalLibraryStore
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import player.P.song
import player.P.st
import player.P.ui
import player.P.waitFor

class PreloadTest {
    @Test
    fun `after a while the next song is preloaded and played from there, and a loved song is cached`() = runBlocking {
        AutoCache.start(); Preloader.start()   // as Main.kt starts them
        // Clearing first means the final count of 1 is the cached file from this test alone.
        DownloadManager.clearAllDownloads()
        // autoCache is shared state, so it is switched back off at the end.
        DownloadManager.autoCache = true
        val long = song("s13")   // 30 s
        val next = song("s2")
        LocalLibraryStore.addSong(long, LocalLibraryStore.LOVE_ID)
        ui { while (st.playMode != PlayMode.SEQUENTIAL) PlayerController.togglePlayMode() }
        ui { PlayerController.play(listOf(long, next)) }
        waitFor(what = "playing") { st.isPlaying }
        // Past both thresholds (12 s and 20 s) at once.
        ui { PlayerController.seekTo(20.5) }
        waitFor(what = "preload") { Preloader.take(next) != null }
        waitFor(what = "auto cache") { DownloadManager.isDownloaded(long) }

        // Clearing the log keeps the search below limited to lines from the switch to the next
        // song.
        BeansLogger.clear()
        // 29 s of a 30 s song lets the natural end arrive well within the wait.
        ui { PlayerController.seekTo(29.0) }
        waitFor(what = "next song") { st.currentIndex == 1 && st.isPlaying }
        assertTrue(BeansLogger.snapshot().any { "开始播放（已预加载）：萤火" in it })

        ui { PlayerController.pause() }
        LocalLibraryStore.removeSong(LocalLibraryStore.LOVE_ID, long)
        DownloadManager.autoCache = false
        // Exactly one download is removed: the loved song that was cached automatically.
        assertEquals(1, DownloadManager.clearAllDownloads())
    }
}
