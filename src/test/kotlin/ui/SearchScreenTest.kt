/*
 * Drives the search page and song lists in a real window against the test server. It covers
 * keyword search and history, and an artist's songs, albums and 歌手漫游. It also covers a QQ song's
 * similar songs, liking a song through its menu, sorting a list before playing, and swapping a
 * song for another platform's copy in the queue and a local list.
 */
package ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.beans.music.api.QQMusicApi
import com.beans.music.core.Prefs
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.store.FavoritesStore
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.SearchHistoryStore
import com.beans.music.ui.ListSort
import com.beans.music.ui.SongListRequest
import com.beans.music.ui.openSongs
import org.junit.jupiter.api.Assertions.assertEquals
import mockwebserver3.Dispatcher
import mockwebserver3.RecordedRequest
import org.junit.jupiter.api.Test
import qq.qqLogin
import testutil.*

@OptIn(ExperimentalTestApi::class)
class SearchScreenTest {
    // The qqMid ends with the id's last two digits, so 100001 gives "0039Mid0000001".
    private fun qq(id: Long, name: String, artist: String) = Song(id, name, artist, source = SongSource.QQ, qqMid = "0039Mid000000${id % 100}")

    @Test
    fun `a searched keyword lists the matching songs and goes into history, a blank one adds nothing`() = ui {
        SearchHistoryStore.clear()
        window("search")
        val field = onNode(hasSetTextAction())
        field.performTextInput("   ")
        field.performImeAction()
        // A blank keyword adds nothing to the history.
        assertEquals(emptyList<String>(), SearchHistoryStore.items.value)
        // The field is cleared first so the spaces don't prefix the real keyword.
        field.performTextClearance()
        field.performTextInput("林夏")
        field.performImeAction()
        sees("萤火")
        assertEquals(listOf("林夏"), SearchHistoryStore.items.value)
    }

    @Test
    fun `an artist found by search opens its songs, its albums and 歌手漫游`() = ui {
        val nav = window("search")
        press("歌手")
        onNode(hasSetTextAction()).performTextInput("陈默")
        // The press needs both the name and "歌手" on one node, which picks the artist result.
        press("陈默", "歌手")
        sees("晚班地铁")
        // Opens the album card showing "城市灯火" and "3 首". The wait then checks that the entry
        // beneath the current page is a song list. Popping back returns to it before 歌手漫游 is
        // pressed.
        press("城市灯火", "3 首")
        until { nav.previousBackStackEntry?.destination?.route == "songs/{key}" }
        runOnUiThread { nav.popBackStack() }
        press("歌手漫游")
        sees("歌手漫游 · 陈默")
    }

    @Test
    fun `a QQ song's menu opens its similar songs`() = ui {
        val nav = window("search")
        // Navigation only moves its entries on the UI thread, so the list is opened there.
        runOnUiThread { openSongs(nav, SongListRequest.Static("相似测试", listOf(qq(100001, "夏夜微风", "林夏")))) }
        pressIcon("更多")
        press("相似歌曲")
        sees("听「夏夜微风」也会喜欢")
        sees("萤火")
    }

    @Test
    fun `a song's menu likes it on its platform after the menu has closed`() = ui {
        qqLogin(10012)
        val song = QQMusicApi.searchSongs("晚班地铁", 1).first()
        // QQ answers the like after the menu has closed, as it does in the window.
        val stub = TestStub.server.server
        // The original dispatcher still answers every request. Only requests whose body contains
        // "AddSonglist" are held 500 ms before the answer goes back.
        val answer = stub.dispatcher
        stub.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) =
                answer.dispatch(request).also { if ("AddSonglist" in request.body?.utf8().orEmpty()) Thread.sleep(500) }
        }
        val nav = window("search")
        // The test waits until the account's liked list has loaded without this song, so the later
        // check sees a change.
        until { !FavoritesStore.isFavorite(song) }   // the account's own liked list has come in
        runOnUiThread { openSongs(nav, SongListRequest.Static("收藏测试", listOf(song))) }
        pressIcon("更多")
        press("收藏 / 取消收藏")
        until { FavoritesStore.isFavorite(song) }
    }

    @Test
    fun `a song list sorts by name and plays the tapped song in that order`() = ui {
        val songs = listOf(qq(100003, "旧街", "林夏"), qq(100002, "萤火", "林夏"), qq(100001, "夏夜微风", "林夏"), qq(100004, "城市灯火", "陈默"))
        // The sort setting is reset to the original order so the test starts from the list as
        // given.
        Prefs.putString("beans.songList.sort", ListSort.ORIGINAL.name)
        val nav = window("search")
        runOnUiThread { openSongs(nav, SongListRequest.Static("排序测试", songs)) }
        press("歌单原顺序")
        press("歌名")
        // Sorted by name the list reads 城市灯火, 旧街, 夏夜微风, 萤火. The row for 萤火 therefore carries "4",
        // and pressing it plays that song with the queue in sorted order.
        press("4", "萤火")
        waitUntil(timeoutMillis = 10_000) { PlayerController.state.value.currentSong?.name == "萤火" }
        assertEquals(listOf("城市灯火", "旧街", "夏夜微风", "萤火"), PlayerController.state.value.queue.map { it.name })
    }

    @Test
    fun `switching to another source's copy replaces the song in the queue and the lists`() = ui {
        val song = qq(100001, "夏夜微风", "林夏")
        val list = LocalLibraryStore.createPlaylist("换源测试")
        LocalLibraryStore.addSong(song, list.id)
        val nav = window("search")
        runOnUiThread {
            // The queue holds the QQ copy before the source is switched.
            PlayerController.play(listOf(song), 0)
            openSongs(nav, SongListRequest.Local(list.id, list.name))
        }
        pressIcon("更多")
        press("换个来源…")
        press("夏夜微风 - 林夏", "网易云")
        waitUntil(timeoutMillis = 10_000) { PlayerController.state.value.queue.single().source == SongSource.NETEASE }
        // The saved list must also hold the NetEase copy, not only the queue.
        assertEquals(SongSource.NETEASE, LocalLibraryStore.playlists.value.first { it.id == list.id }.songs.single().source)
    }
}
