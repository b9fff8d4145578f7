package ui2

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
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
import testutil.*

@OptIn(ExperimentalTestApi::class)
class LibraryProfileTest {
    private val songsPage = "songs/{key}"

    @Test
    fun `a new playlist appears and opens, then is renamed and deleted`() = ui {
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
        val nav = window("library")
        pressIcon("新建歌单")
        type("歌单名", "周末清单")
        press("确定")
        until { nav.currentDestination?.route == songsPage }
        runOnUiThread { nav.popBackStack() }
        pressIcon("重命名")
        onNode(hasSetTextAction() and hasText("歌单名")).apply { performTextClearance(); performTextInput("雨天清单") }
        press("确定")
        press("雨天清单")
        until { nav.currentDestination?.route == songsPage }
        runOnUiThread { nav.popBackStack() }
        pressIcon("删除")
        press("确定")
        until { LocalLibraryStore.userLists.isEmpty() }
    }

    @Test
    fun `a Spotify link imports into a matched list that opens`() = ui {
        val nav = window("library")
        scrollTo("导入")
        onNode(hasSetTextAction()).performTextInput("https://open.spotify.com/playlist/5tubPlaylist01")
        press("导入")
        until { nav.currentDestination?.route == songsPage }
        assertEquals(5, LocalLibraryStore.playlists.value.first { it.name == "Stub Summer" }.songs.size)
    }

    @Test
    fun `settings change and persist`() = ui {
        ThemeSettings.set(ThemeMode.SYSTEM)
        Prefs.putBool(BootReceiver.AUTOSTART_KEY, false)
        window("profile")
        scrollTo("官方播放音质")
        press("官方播放音质")
        press("无损")
        assertEquals("lossless", Prefs.string(BeansAudioQuality.KEY))
        sees("无损")
        scrollTo("开机自动启动")
        press("主题", "跟随系统")
        sees("浅色")
        press("开机自动启动")
        assertEquals("LIGHT", Prefs.string("beans.themeMode"))
        assertTrue(Prefs.bool(BootReceiver.AUTOSTART_KEY, false))
    }

    @Test
    fun `the sync row turns connected after a code`() = ui {
        AccountManager.logout()
        val code = "code" + System.nanoTime()
        window("profile")
        Accounts.byName["sync$code"] = StubAccount("sync$code", "pw", code)
        scrollTo("连接码")
        onNode(hasSetTextAction() and hasText("同步服务地址")).apply { performTextClearance(); performTextInput(TestStub.base) }
        type("连接码", code)
        press("连接")
        press("远程列表 合并 本机列表")
        sees("已连接")
        assertTrue(LxSyncClient.status.value.connected)
        LxSyncClient.setEnabled(false)
    }
}
