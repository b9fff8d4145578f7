/*
 * Drives the shared PlayerController on the UI thread through the P helpers, polling its state for
 * queue playback, pause, seek and next. It also covers the natural end of a song, REPEAT_ONE, a
 * Bilibili source, and the failure-recovery chain that finally skips to the next song. All tests
 * share one controller, so most of them set the play mode first.
 */
package player

import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.BeansLogger
import com.beans.music.model.SongSource
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import player.P.progress
import player.P.song
import player.P.st
import player.P.ui
import player.P.waitFor
import kotlin.math.abs

class PlaybackTest {
    /**
     * Toggles until the wanted mode is reached. The loop ends because toggling cycles through all
     * three modes, as RulesTest checks.
     */
    private fun mode(m: PlayMode) = ui { while (st.playMode != m) PlayerController.togglePlayMode() }

    @Test
    fun `a queue plays, and pause, seek and next work`() {
        mode(PlayMode.SEQUENTIAL)
        ui { PlayerController.play(listOf(song("s1"), song("s2"), song("s4"))) }
        waitFor(what = "playing") { st.isPlaying }
        assertEquals("官方", st.sourceLabel)
        // Waiting for more than 1 s of progress means the pause check below measures a position
        // that was moving.
        waitFor(what = "position") { progress > 1.0 }

        ui { PlayerController.togglePlayPause() }
        waitFor(what = "paused") { !st.isPlaying }
        val at = progress
        Thread.sleep(600)
        // While paused, the position may drift no more than 0.05 s over 600 ms.
        assertEquals(at, progress, 0.05)

        ui { PlayerController.seekTo(5.0) }
        // The seek counts as applied once the position is within 0.3 s of 5 s.
        waitFor(what = "seek") { abs(progress - 5.0) < 0.3 }
        ui { PlayerController.togglePlayPause() }
        // Requiring more than 5.3 s shows that playback resumed from the seek point instead of
        // starting over.
        waitFor(what = "resumed") { st.isPlaying && progress > 5.3 }

        ui { PlayerController.next() }
        waitFor(what = "next song") { st.currentIndex == 1 && st.isPlaying }
        // History is newest first: the song now playing (index 1), then the one before it.
        assertEquals(listOf("netease-200002", "netease-200001"), PlayerController.history.value.take(2).map { it.identityKey })
    }

    @Test
    fun `end of file goes on to the next song, and REPEAT_ONE restarts it`() {
        mode(PlayMode.SEQUENTIAL)
        val a = song("s6")
        val b = song("s12")
        ui { PlayerController.play(listOf(a, b)) }
        waitFor(what = "first song") { st.isPlaying }
        // Seeking to 5 s lets the first song reach its end within the wait, so its natural end has
        // to advance the queue to index 1.
        ui { PlayerController.seekTo(5.0) }
        waitFor(what = "second song") { st.currentIndex == 1 && st.isPlaying }

        mode(PlayMode.REPEAT_ONE)
        // The count is read before the loop so the check below can show it did not change.
        val counted = PlayerController.playCount(b)
        ui { PlayerController.seekTo(5.0) }
        waitFor(what = "near the end") { progress > 5.0 }
        // After passing 5 s, the position must come back into 0.1–2.0 s on the same index, which
        // shows the same song restarted.
        waitFor(what = "restart") { st.isPlaying && progress in 0.1..2.0 }
        assertEquals(1, st.currentIndex)
        // A loop of the same song is not counted again.
        assertEquals(counted, PlayerController.playCount(b))
    }

    @Test
    fun `a Bilibili track plays from its CDN host through the stand-in with its headers`() {
        ui { PlayerController.play(listOf(song("s4", SongSource.BILIBILI))) }
        waitFor(what = "playing") { st.isPlaying && progress > 0.5 }
        assertEquals("B站", st.sourceLabel)
    }

    @Test
    fun `a URL that fails goes down the recovery chain, then on to the next song`() {
        mode(PlayMode.SEQUENTIAL)
        // Logging out makes the higher official bitrates be refused, which sets up the recovery
        // chain.
        QQMusicAuth.logout()
        val q = song("s1", SongSource.QQ)
        ui { PlayerController.play(listOf(q, song("s2"))) }
        waitFor(what = "playing") { st.isPlaying }
        // The engine reports this URL failed: the next official bitrate the first resolve did not try
        // (RS01, F000, M800 refused without login, M500 played) is loaded, and nothing else.
        BeansLogger.clear()
        ui { PlayerController.handlePlaybackFailure(q, "播放器加载失败") }
        waitFor(what = "reload") { BeansLogger.snapshot().any { "播放器准备" in it } && st.isPlaying }
        // Takes the text after "BR=" in every bitrate-switch line. A single element means exactly
        // one switch was logged.
        assertEquals(listOf("C400"), BeansLogger.snapshot().filter { "继续切换官方音质" in it }.map { it.substringAfter("BR=") })

        // No bitrate left and no third-party source: the song is marked failed, and after 10 s the
        // next one plays.
        P.toasts.clear()
        // Runs a second failure for the same song, now with no bitrate left, and checks right away
        // that it is marked failed and not set to play.
        ui { PlayerController.pause(); PlayerController.handlePlaybackFailure(q, "播放器加载失败") }
        assertTrue(st.loadFailed)
        assertFalse(st.playWhenReady)
        waitFor(what = "toast") { P.toasts.any { "10秒后自动切换" in it } }
        // The 14 s wait leaves 4 s of margin over the 10 s delay before the skip to index 1.
        waitFor(14_000, "skip to next") { st.currentIndex == 1 && st.isPlaying }
    }
}
