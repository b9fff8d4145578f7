package ui2

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.beans.music.account.AccountManager
import com.beans.music.boot.BootReceiver
import com.beans.music.core.Prefs
import com.beans.music.model.BeansAudioQuality
import com.beans.music.store.LocalLibraryStore
import com.beans.music.sync.LxSyncClient
import com.beans.music.ui.ThemeMode
import com.beans.music.ui.ThemeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.Accounts
import stub.StubAccount
import testutil.TestStub
import ui.app
import ui.tap
import ui.waitForText

@OptIn(ExperimentalTestApi::class)
class LibraryProfileTest {
    private fun androidx.compose.ui.test.ComposeUiTest.scrollTo(text: String) =
        onNode(hasScrollAction()).performScrollToNode(hasText(text))

    @Test
    fun `a new playlist appears and opens, then is renamed and deleted`() = runComposeUiTest {
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
        val nav = app("library")
        onNode(hasContentDescription("新建歌单")).performClick()
        onNode(hasSetTextAction() and hasText("歌单名")).performTextInput("周末清单")
        tap("确定")
        until { nav.currentDestination?.route == "songs/{key}" }
        runOnUiThread { nav.popBackStack() }
        onAllNodes(hasContentDescription("重命名")).onFirst().performClick()
        onNode(hasSetTextAction()).performTextClearance()
        onNode(hasSetTextAction()).performTextInput("雨天清单")
        tap("确定")
        waitForText("雨天清单")
        onAllNodes(hasContentDescription("删除")).onFirst().performClick()
        tap("确定")
        until { LocalLibraryStore.userLists.isEmpty() }
    }

    @Test
    fun `a Spotify link imports into a matched list that opens`() = runComposeUiTest {
        val nav = app("library")
        scrollTo("导入")
        onNode(hasSetTextAction()).performTextInput("https://open.spotify.com/playlist/5tubPlaylist01")
        tap("导入")
        until { nav.currentDestination?.route == "songs/{key}" }
        assertEquals(5, LocalLibraryStore.playlists.value.first { it.name == "Stub Summer" }.songs.size)
    }

    @Test
    fun `settings change and persist`() = runComposeUiTest {
        ThemeSettings.set(ThemeMode.SYSTEM)
        app("profile")
        scrollTo("官方播放音质")
        tap("官方播放音质")
        tap("无损")
        waitForText("无损")
        assertEquals("lossless", Prefs.string(BeansAudioQuality.KEY))
        scrollTo("开机自动启动")
        tap("主题", "跟随系统")
        waitForText("浅色")
        tap("开机自动启动")
        assertEquals("LIGHT", Prefs.string("beans.themeMode"))
        assertTrue(Prefs.bool(BootReceiver.AUTOSTART_KEY, false))
    }

    @Test
    fun `the sync row turns connected after a code`() = runComposeUiTest {
        TestStub.server
        AccountManager.logout()
        val code = "code" + System.nanoTime()
        Accounts.byName["sync$code"] = StubAccount("sync$code", "pw", code)
        app("profile")
        scrollTo("连接码")
        onNode(hasSetTextAction() and hasText("同步服务地址")).apply { performTextClearance(); performTextInput(TestStub.base) }
        onNode(hasSetTextAction() and hasText("连接码")).performTextInput(code)
        tap("连接")
        tap("远程列表 合并 本机列表")
        waitForText("已连接")
        assertTrue(LxSyncClient.status.value.connected)
        LxSyncClient.setEnabled(false)
    }
}
