/*
 * Drives the library and profile windows against shared singletons: LocalLibraryStore playlists,
 * PlayerController history, NetEase login, the Spotify import, preferences and the sync client.
 * Most tests first reset what they touch, such as user lists, history or pref keys, because these
 * objects keep their state from one test to the next. Each test then acts through the UI and waits
 * on the store's state rather than only on the screen. To check that a playlist opened, the test
 * compares the nav controller's route with songsPage, then pops the back stack on the UI thread to
 * return to the library.
 */
package ui2

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.beans.music.account.AccountManager
import com.beans.music.auth.NetEaseAuth
import com.beans.music.boot.BootReceiver
import com.beans.music.core.Prefs
import com.beans.music.core.parseCookieHeader
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.Song
import com.beans.music.player.PlayerController
import com.beans.music.store.LocalLibraryStore
import com.beans.music.sync.LxSyncClient
import com.beans.music.ui.PlayerOverlay
import com.beans.music.ui.ThemeMode
import com.beans.music.ui.ThemeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.Accounts
import stub.StubAccount
import testutil.*

@OptIn(ExperimentalTestApi::class)
class LibraryProfileTest {
    // This is the route of the song list page; a playlist counts as opened when navigation reaches
    // it, whatever the page shows.
    private val songsPage = "songs/{key}"

    @Test
    fun `a new playlist appears and opens, then is renamed and deleted`() = ui {
        // Removes every user list so the new one is the only one and the final isEmpty check can
        // hold.
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
        val nav = window("library")
        scrollTo("我的歌单")
        pressIcon("新建歌单")
        type("歌单名", "周末清单")
        press("确定")
        // Creating a list navigates straight into it, so the test has to come back before
        // renaming.
        until { nav.currentDestination?.route == songsPage }
        // The nav controller is changed on the UI thread.
        runOnUiThread { nav.popBackStack() }
        scrollTo("周末清单")
        pressIcon("重命名")
        // The rename field opens holding the old name, so it is cleared first and the result is
        // exactly 雨天清单.
        onNode(hasSetTextAction() and hasText("歌单名")).apply { performTextClearance(); performTextInput("雨天清单") }
        press("确定")
        press("雨天清单")
        until { nav.currentDestination?.route == songsPage }
        runOnUiThread { nav.popBackStack() }
        scrollTo("雨天清单")
        pressIcon("删除")
        press("确定")
        until { LocalLibraryStore.userLists.isEmpty() }
    }

    @Test
    fun `a song removed from the 试听列表 page leaves it`() = ui {
        // This empties the default list by removing every song it holds. The test takes the first
        // playlist as that list, here and in the check below.
        LocalLibraryStore.removeSongsFrom(LocalLibraryStore.DEFAULT_ID, LocalLibraryStore.playlists.value.first().songs)
        LocalLibraryStore.addSong(Song(200001, "夏夜微风", "林夏", duration = 8.0), LocalLibraryStore.DEFAULT_ID)
        window("library")
        press(LocalLibraryStore.DEFAULT_NAME)
        pressIcon("更多")
        press("从列表移除")
        // With its only song gone, the list shows its empty text.
        sees("列表里还没有歌")
        assertTrue(LocalLibraryStore.playlists.value.first().songs.isEmpty())
    }

    @Test
    fun `a playlist moves down under the next one`() = ui {
        LocalLibraryStore.userLists.forEach { LocalLibraryStore.deletePlaylist(it.id) }
        // The lists are made in the order 甲, 乙, so the expected result 乙, 甲 means the 下移 pressed
        // is 甲's.
        LocalLibraryStore.createPlaylist("甲"); LocalLibraryStore.createPlaylist("乙")
        window("library")
        scrollTo("乙")
        pressIcon("下移")
        until { LocalLibraryStore.userLists.map { it.name } == listOf("乙", "甲") }
    }

    @Test
    fun `最近播放 drops a song from its menu, then clears`() = ui {
        runOnUiThread {
            PlayerController.clearHistory()
            PlayerController.play(listOf(Song(200001, "夏夜微风", "林夏", duration = 8.0), Song(200002, "萤火", "林夏", duration = 10.0)), 0)
            // Skipping to the next song puts both songs into history, which is why the test waits
            // for a size of 2.
            PlayerController.next()
        }
        until { PlayerController.history.value.size == 2 }
        window("library")
        press("最近播放")
        pressIcon("更多")
        press("从列表移除")
        // Removing one song from the menu leaves one history entry, and 清空 then takes the last
        // one.
        until { PlayerController.history.value.size == 1 }
        press("清空")
        sees("列表里还没有歌")
        assertTrue(PlayerController.history.value.isEmpty())
    }

    @Test
    fun `a NetEase account's own playlists show in the library and open`() = ui {
        // Logs in with a cookie directly, without the login page, so the library opens already
        // holding that account's own lists.
        NetEaseAuth.completeWebLogin(parseCookieHeader("MUSIC_U=stubMusicU9001; __csrf=c1"))
        val nav = window("library")
        scrollTo("夏日午后")
        press("夏日午后")
        until { nav.currentDestination?.route == songsPage }
        sees("Night Drive")
        // Logs out so later tests start without a NetEase session.
        NetEaseAuth.logout()
    }

    @Test
    fun `a Spotify link imports into a matched list that opens`() = ui {
        val nav = window("library")
        scrollTo("粘贴 Spotify")
        // onNode needs exactly one match, so the link box must be the only editable field on the
        // page.
        onNode(hasSetTextAction()).performTextInput("https://open.spotify.com/playlist/5tubPlaylist01")
        press("导入")
        until { nav.currentDestination?.route == songsPage }
        // The imported list takes the Spotify playlist's name and keeps its track order, with each
        // track matched to a catalogue song.
        assertEquals(listOf("夏夜微风", "萤火", "城市灯火", "Night Drive", "远方的海"),
            LocalLibraryStore.playlists.value.first { it.name == "Stub Summer" }.songs.map { it.name })
    }

    @Test
    fun `settings change and persist`() = ui {
        // These are known starting values: theme follows the system, autostart is off, and the
        // playback keys are removed so their reads fall back to defaults.
        ThemeSettings.set(ThemeMode.SYSTEM)
        Prefs.putBool(BootReceiver.AUTOSTART_KEY, false)
        val playback = listOf(PlayerController.AUTO_SKIP_KEY, PlayerController.AUTO_RESUME_KEY, PlayerOverlay.OPEN_ON_LAUNCH_KEY)
        playback.forEach(Prefs::remove)
        window("profile")
        scrollTo("官方播放音质")
        press("官方播放音质")
        press("无损")
        // The quality choice is saved at once, as "lossless".
        assertEquals("lossless", Prefs.string(BeansAudioQuality.KEY))
        sees("无损")
        scrollTo("开机自动启动")
        // One press on the theme row showing 跟随系统 moves the theme on to light, which the check of
        // "LIGHT" below confirms.
        press("主题", "跟随系统")
        sees("浅色")
        press("开机自动启动")
        press("播放失败自动切下一首")
        press("启动时恢复上次播放")
        press("启动时打开播放页")
        assertEquals("LIGHT", Prefs.string("beans.themeMode"))
        assertTrue(Prefs.bool(BootReceiver.AUTOSTART_KEY, false))
        // It is read with a default of true, so false here means the press stored false. The three
        // below use a default of false and expect true.
        assertFalse(Prefs.bool(PlayerController.AUTO_SKIP_KEY, true))
        assertTrue(Prefs.bool(PlayerController.AUTO_RESUME_KEY, false))
        assertTrue(Prefs.bool(PlayerOverlay.OPEN_ON_LAUNCH_KEY, false))
        // The other test classes share these prefs.
        playback.forEach(Prefs::remove)
    }

    @Test
    fun `the sync row turns connected after a code`() = ui {
        AccountManager.logout()
        // A fresh code per run keeps the lookup by code from finding an older account.
        val code = "code" + System.nanoTime()
        window("profile")
        // The account is put straight into the server's table, so the code is valid without
        // registering.
        Accounts.byName["sync$code"] = StubAccount("sync$code", "pw", code)
        scrollTo("连接码")
        // Points the sync address at the test server before connecting.
        onNode(hasSetTextAction() and hasText("同步服务地址")).apply { performTextClearance(); performTextInput(TestStub.base) }
        type("连接码", code)
        press("连接")
        // Connecting asks how to join the lists, and choosing the merge completes it.
        press("远程列表 合并 本机列表")
        sees("已连接")
        assertTrue(LxSyncClient.status.value.connected)
        // Turns sync off so later tests run unsynced.
        LxSyncClient.setEnabled(false)
    }
}
