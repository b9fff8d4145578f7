/*
 * Drives the player window: the mini player and the overlay with lyrics, the queue, comments of a
 * QQ song, and playback rate with the sleep timer. Each test starts through player(). It opens the
 * window and then, in one UI-thread block, sets the overlay's open flag and plays the given songs
 * from the first. The tests then wait on PlayerController or DesktopAudio state, or on text shown
 * on screen.
 */
package ui2

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import com.beans.music.desktop.DesktopAudio
import com.beans.music.desktop.DesktopBack
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.ui.PlayerOverlay
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.*

@OptIn(ExperimentalTestApi::class)
class PlayerUiTest {
    private val s1 = Song(200001, "夏夜微风", "林夏", duration = 8.0)
    private val s2 = Song(200002, "萤火", "林夏", duration = 10.0)
    private val s4 = Song(200004, "城市灯火", "陈默", duration = 8.0)

    /** The window playing [songs], with the overlay open when [open]. */
    private fun ComposeUiTest.player(vararg songs: Song, open: Boolean = true) {
        window()
        // The overlay flag is set before play starts, in the same UI-thread step.
        runOnUiThread { PlayerOverlay.open.value = open; PlayerController.play(songs.toList(), 0) }
    }

    @Test
    fun `a playing song shows in the mini player and the overlay, with lyrics following the position`() = ui {
        player(s1, s2, open = false)
        // Pressing the mini player row, found by title and artist, opens the overlay.
        press("夏夜微风", "林夏")
        until { PlayerOverlay.open.value }
        // Waits up to 20 s for the third lyric line to become the selected one, which shows the
        // highlight following the position.
        waitUntilAtLeastOneExists(hasText("夏夜微风 第三句") and isSelected(), 20_000)
        pressIcon("静音")
        assertTrue(DesktopAudio.muted.value)
        // Unmutes again so audio is not left muted.
        pressIcon("取消静音")
        // The desktop back action is expected to close the overlay.
        runOnUiThread { DesktopBack.handle() }
        until { !PlayerOverlay.open.value }
    }

    @Test
    fun `the queue plays, moves, removes and clears all but the playing song`() = ui {
        player(s1, s2, s4)
        press("播放队列")
        // Pressing 下移 turns s1, s2, s4 into s2, s1, s4.
        pressIcon("下移")
        until { PlayerController.state.value.queue == listOf(s2, s1, s4) }
        press("城市灯火", "陈默")
        until { PlayerController.state.value.currentSong == s4 }
        // After the press the queue is s1, s4, so the 移除 pressed belongs to s2.
        pressIcon("移除")
        until { PlayerController.state.value.queue == listOf(s1, s4) }
        press("清空")
        // 清空 keeps only the playing song, s4.
        until { PlayerController.state.value.queue == listOf(s4) }
    }

    @Test
    fun `comments of a QQ song load page by page`() = ui {
        player(Song(100008, "Neon Lights", "Luna Park", source = SongSource.QQ, qqMid = "0039Mid0000008", qqMediaMid = "0039Med0000008"))
        press("评论")
        // All 28 comments do not come in the first page. 加载更多 disappears once every page is
        // loaded, and then the 28th comment can be scrolled to.
        sees("共 28 条评论")
        scrollTo("加载更多")
        press("加载更多")
        until { onAllNodes(hasText("加载更多")).fetchSemanticsNodes().isEmpty() }
        scrollTo("第 28 条评论")
    }

    @Test
    fun `rate steps up and the sleep timer counts down until turned off, and pauses when it runs out`() = ui {
        player(Song(200013, "归途", "远行者", duration = 30.0))
        press("1.0x")
        // One press steps the rate from 1.0 to 1.25.
        until { PlayerController.state.value.rate == 1.25f }
        pressIcon("睡眠定时")
        press("15 分钟后暂停")
        // Fifteen minutes show as 14:5x once the first second has passed.
        sees("14:5")
        pressIcon("睡眠定时")
        press("关闭定时")
        // Turning the timer off sets its remainder to 0 and leaves the song playing.
        until { PlayerController.state.value.sleepTimerRemaining == 0 }
        until { PlayerController.state.value.isPlaying }
        // A zero-length timer runs out at once, which has to pause playback.
        runOnUiThread { PlayerController.startSleepTimer(0) }
        until { !PlayerController.state.value.isPlaying }
    }
}
