/*
 * Runs one playlist scenario through LocalLibraryStore and checks three results: the lists left at
 * the end, the sync actions passed to the listener in order, and that loading from storage gives
 * the same playlists. Two lists are created, one is renamed, filled, reordered, trimmed and kept,
 * and the other is deleted. Deleting the built-in love list leaves it in place and sends no
 * action.
 */
package store

import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.store.LocalLibraryStore
import com.beans.music.sync.LxMusicInfo
import com.beans.music.sync.str
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class LocalLibraryStoreTest {
    @Test
    fun `playlists are created, renamed, filled, moved, removed and survive a reload`() {
        val sent = mutableListOf<String>()
        // Each action object carries an "action" name. Collecting the names records the order of
        // changes as sync would see them.
        LocalLibraryStore.setActionListener { sent += it.str("action")!! }
        val a = LocalLibraryStore.createPlaylist("甲")
        val b = LocalLibraryStore.createPlaylist("乙")
        LocalLibraryStore.renamePlaylist(a.id, "甲二")
        val one = Song(1, "一", source = SongSource.NETEASE)
        val two = Song(2, "二", source = SongSource.QQ, qqMid = "m2")
        // Duplicates are dropped, both within the input and against the list.
        assertEquals(2, LocalLibraryStore.addSongs(listOf(one, two, one), a.id))
        assertEquals(0, LocalLibraryStore.addSong(one, a.id))
        // Moving b by -1 puts it one place earlier, ahead of a, so the user lists end with [b, a].
        LocalLibraryStore.movePlaylist(b.id, -1)
        assertEquals(listOf(b.id, a.id), LocalLibraryStore.userLists.takeLast(2).map { it.id })
        LocalLibraryStore.removeSong(a.id, one)
        LocalLibraryStore.deletePlaylist(b.id)
        LocalLibraryStore.deletePlaylist(LocalLibraryStore.LOVE_ID)

        val last = LocalLibraryStore.userLists.last()
        assertEquals(a.id to "甲二", last.id to last.name)
        // Only song two remains, and its LX id is "tx_" followed by its qqMid.
        assertEquals(listOf("tx_m2"), last.songs.map { LxMusicInfo.lxId(it) })
        assertEquals(listOf(LocalLibraryStore.DEFAULT_ID, LocalLibraryStore.LOVE_ID), LocalLibraryStore.playlists.value.take(2).map { it.id })
        assertEquals(
            listOf("list_create", "list_create", "list_update", "list_music_add", "list_update_position", "list_music_remove", "list_remove"),
            sent,
        )
        // load is private, so it is called by reflection. Its result matching the live playlists
        // shows every change above was written to storage.
        val load = LocalLibraryStore::class.java.getDeclaredMethod("load").apply { isAccessible = true }
        assertEquals(LocalLibraryStore.playlists.value, load.invoke(LocalLibraryStore))
    }
}
