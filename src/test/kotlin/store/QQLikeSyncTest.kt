/*
 * Checks that with QQLikeSync on, adding a song to the local love list likes it on the signed-in
 * QQ account and removing it takes the like away. Each direction is polled on the account's liked
 * songs for up to 10 seconds.
 */
package store

import com.beans.music.api.QQMusicApi
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.QQLikeSync
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test
import qq.qqLogin

class QQLikeSyncTest {
    private suspend fun likedOnQQ(mid: String?) = QQMusicApi.favoriteSongs().any { it.qqMid == mid }

    @Test
    fun `love-list changes reach QQ liked songs`() = runBlocking {
        qqLogin(10011)
        QQLikeSync.enabled = true
        val song = QQMusicApi.searchSongs("城市灯火", 1).first()
        // Removing first makes the following add a real change, whatever the love list held
        // before.
        LocalLibraryStore.removeSong(LocalLibraryStore.LOVE_ID, song)
        LocalLibraryStore.addSong(song, LocalLibraryStore.LOVE_ID)
        withTimeout(10_000) { while (!likedOnQQ(song.qqMid)) delay(100) }
        LocalLibraryStore.removeSong(LocalLibraryStore.LOVE_ID, song)
        withTimeout(10_000) { while (likedOnQQ(song.qqMid)) delay(100) }
    }
}
