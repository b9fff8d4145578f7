package ui2

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.rememberNavController
import com.beans.music.desktop.DesktopAudio
import com.beans.music.desktop.DesktopBack
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.ui.BeansTheme
import com.beans.music.ui.PlayerBar
import com.beans.music.ui.PlayerOverlay
import com.beans.music.ui.PlayerOverlayHost
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestStub
import ui.tap
import ui.waitFor
import ui.waitForText

/** Waits up to 20 s (the stand-in and the player answer off the UI thread). */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.until(condition: () -> Boolean) = waitUntil(timeoutMillis = 20_000, condition = condition)

@OptIn(ExperimentalTestApi::class)
class PlayerUiTest {
    private val s1 = Song(200001, "夏夜微风", "林夏", duration = 8.0)
    private val s2 = Song(200002, "萤火", "林夏", duration = 10.0)
    private val s4 = Song(200004, "城市灯火", "陈默", duration = 8.0)

    private fun ComposeUiTest.player(vararg songs: Song, open: Boolean = true) {
        TestStub.server
        setContent { BeansTheme { Column { PlayerBar(rememberNavController()) }; PlayerOverlayHost() } }
        runOnUiThread { PlayerOverlay.open.value = open; PlayerController.play(songs.toList(), 0) }
    }

    private fun ComposeUiTest.click(description: String) = onAllNodes(hasContentDescription(description)).onFirst().performClick()

    @Test
    fun `a playing song shows in the mini player and the overlay, with lyrics following the position`() = runComposeUiTest {
        player(s1, s2, open = false)
        tap("夏夜微风", "林夏")
        until { PlayerOverlay.open.value }
        waitFor(hasText("夏夜微风 第三句") and isSelected())
        click("静音")
        assertTrue(DesktopAudio.muted.value)
        click("取消静音")
        runOnUiThread { DesktopBack.handle() }
        until { !PlayerOverlay.open.value }
    }

    @Test
    fun `the queue plays, moves, removes and clears songs`() = runComposeUiTest {
        player(s1, s2, s4)
        tap("播放队列")
        onAllNodes(hasContentDescription("下移")).onFirst().performClick()
        onAllNodes(hasContentDescription("移除"))[2].performClick()
        until { PlayerController.state.value.queue == listOf(s2, s1) }
        tap("萤火", "林夏")
        until { PlayerController.state.value.currentSong == s2 }
        tap("清空")
        until { PlayerController.state.value.queue.isEmpty() }
    }

    @Test
    fun `the like button changes the favourite`() = runComposeUiTest {
        player(s1)
        val was = FavoritesStore.isFavorite(s1)
        click(if (was) "取消收藏" else "收藏")
        until { FavoritesStore.isFavorite(s1) != was }
        waitFor(hasContentDescription(if (was) "收藏" else "取消收藏"))
    }

    @Test
    fun `comments of a QQ song load page by page`() = runComposeUiTest {
        player(Song(100008, "Neon Lights", "Luna Park", source = SongSource.QQ, qqMid = "0039Mid0000008", qqMediaMid = "0039Med0000008"))
        tap("评论")
        waitForText("共 28 条评论")
        onNode(hasScrollAction()).performScrollToNode(hasText("加载更多"))
        tap("加载更多")
        onNode(hasScrollAction()).performScrollToNode(hasText("第 28 条评论", substring = true))
    }

    @Test
    fun `rate steps up and the sleep timer counts down until turned off`() = runComposeUiTest {
        player(s1)
        tap("1.0x")
        until { PlayerController.state.value.rate == 1.25f }
        click("睡眠定时")
        tap("15 分钟后暂停")
        waitForText("14:5")
        click("睡眠定时")
        tap("关闭定时")
        until { PlayerController.state.value.sleepTimerRemaining == 0 }
    }
}
