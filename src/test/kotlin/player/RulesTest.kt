/*
 * Checks PlayerController's queue rules with LOCAL dummy songs, so no playback runs: the order of
 * the mode cycle, next in REPEAT_ONE, shuffle rounds and previous, and playNext in shuffle. It
 * also checks the history cap and its removal of duplicates, play counting across a retry, and
 * DownloadManager's test for trial clips. Each test fixes the play mode first, because the
 * controller is shared.
 */
package player

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.DownloadManager
import com.beans.music.player.PlayMode
import com.beans.music.player.PlayerController
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import player.P.song
import player.P.st
import player.P.ui
import player.P.waitFor

class RulesTest {
    /** Songs that never resolve, so the rules run without playback. */
    private fun dummies(n: Int) = (1..n).map { Song(id = it.toLong(), name = "d$it", source = SongSource.LOCAL) }
    private fun mode(m: PlayMode) = ui { while (st.playMode != m) PlayerController.togglePlayMode() }

    @Test
    fun `play modes cycle and shuffle visits every song once per round`() {
        mode(PlayMode.SEQUENTIAL)
        // The cycle checked here is SEQUENTIAL → REPEAT_ONE → SHUFFLE → SEQUENTIAL.
        ui { PlayerController.togglePlayMode() }
        assertEquals(PlayMode.REPEAT_ONE, st.playMode)
        // The second argument starts the queue at index 2.
        ui { PlayerController.play(dummies(3), 2) }
        ui { PlayerController.next() }
        assertEquals(2, st.currentIndex)              // a manual next in REPEAT_ONE stays on the song
        assertEquals(null, PlayerController.peekNext())
        ui { PlayerController.togglePlayMode() }
        assertEquals(PlayMode.SHUFFLE, st.playMode)

        ui { PlayerController.play(dummies(6)) }
        // Six nexts over six songs must land on each of indexes 0–5 once, which is one full
        // shuffle round.
        val seen = (1..6).map { ui { PlayerController.next(); st.currentIndex } }
        assertEquals((0..5).toSet(), seen.toSet())
        ui { PlayerController.previous() }
        // previous returns to seen[4], the song visited before the last one, so it follows the
        // shuffle order rather than index order.
        assertEquals(seen[4], st.currentIndex)
        ui { PlayerController.togglePlayMode() }
        assertEquals(PlayMode.SEQUENTIAL, st.playMode)
    }

    @Test
    fun `playNext in shuffle moves a queued song right after the current one and keeps the order`() {
        mode(PlayMode.SHUFFLE)
        val q = dummies(8)
        ui { PlayerController.play(q, 1) }
        // Starting on q[1], eight nexts make one round that ends back on q[1], as the next line
        // checks.
        val round = (1..8).map { ui { PlayerController.next(); st.currentSong!! } }
        assertEquals(q[1], round.last())
        ui { PlayerController.playNext(q[3]) }
        assertEquals(q[3], st.queue[st.currentIndex + 1])
        val after = (1..8).map { ui { PlayerController.next(); st.currentSong!! } }
        // The next round starts with q[3], followed by the previous round without q[3], in the
        // same order. For example, a round [q5, q3, q0, …] becomes [q3, q5, q0, …].
        assertEquals(listOf(q[3]) + (round - q[3]), after)
    }

    @Test
    fun `history keeps the newest 200 songs once each, and plays are counted once per song`() {
        mode(PlayMode.SEQUENTIAL)
        ui { PlayerController.clearHistory() }
        val q = dummies(201)
        // Visiting 201 different songs pushes q[0] out of a 200-entry history. Replaying q[200]
        // with playQueueIndex must not add a second entry, so the size stays 200.
        ui { PlayerController.play(q); repeat(200) { PlayerController.next() }; PlayerController.playQueueIndex(200) }
        val h = PlayerController.history.value
        assertEquals(200, h.size)
        assertEquals(q[200], h[0])
        assertFalse(q[0] in h)

        val s = song("s8")
        val before = PlayerController.playCount(s)
        ui { PlayerController.play(listOf(s)) }
        waitFor(what = "playing") { st.isPlaying }
        // retryCurrent restarts the same song, yet the count below rises by 1 in total, not 2.
        ui { PlayerController.retryCurrent() }
        waitFor(what = "playing again") { st.isPlaying && PlayerController.getProgressSeconds() > 0.5 }
        assertEquals(before + 1, PlayerController.playCount(s))
    }

    @Test
    fun `a file far too small for a long song is a trial clip`() {
        val long = Song(id = 1, name = "x", duration = 240.0)
        // 1 000 000 bytes over 240 s is about 33 kbps, so it is taken as a clip. 2 000 000 bytes
        // is about 67 kbps and is not.
        assertTrue(DownloadManager.looksLikeClip(long, 1_000_000))        // ~30 s at 320 kbps
        assertFalse(DownloadManager.looksLikeClip(long, 2_000_000))       // a whole song at 64 kbps
        // 100 000 bytes over 50 s is only 16 kbps, yet it is not a clip, so this short duration is
        // not flagged by size.
        assertFalse(DownloadManager.looksLikeClip(long.copy(duration = 50.0), 100_000))
    }
}
