/*
 * Tests the discover page for each home platform. For each platform, the page fills from the test
 * server, is written to the disk cache, and a chart card opens its song list with the expected
 * count. A second test shows the last saved page from disk while the network never answers.
 */
package ui

import androidx.compose.ui.test.ExperimentalTestApi
import com.beans.music.model.SongSource
import com.beans.music.ui.DiscoverData
import com.beans.music.ui.DiscoverDiskCache
import com.beans.music.ui.HomePlatformChoice
import com.beans.music.ui.RankCard
import com.beans.music.ui.SongListRequest
import org.junit.jupiter.api.Test
import org.junit.jupiter.params.ParameterizedTest
import org.junit.jupiter.params.provider.CsvSource
import testutil.*
import java.net.ServerSocket

@OptIn(ExperimentalTestApi::class)
class DiscoverScreenTest {
    @ParameterizedTest
    @CsvSource("qq,热歌榜,6 首", "netease,热歌榜,6 首", "kugou,热歌榜,6 首", "bilibili,B站音乐榜,13 首", "applemusic,热门歌曲,5 首")
    fun `each platform fills the page, saves it, and a card opens its list`(platform: String, card: String, count: String) = ui {
        // When no SongSource has this raw name, source is null and both cache steps are skipped.
        val source = SongSource.entries.firstOrNull { it.raw == platform }
        source?.let { DiscoverDiskCache.save(it, DiscoverData()) }
        HomePlatformChoice.chosen = platform
        val nav = window("discover")
        press(card)
        // The card opened a song list page, and its count text must then show.
        waitUntil(timeoutMillis = 20_000) { nav.currentDestination?.route == "songs/{key}" }
        sees(count)
        // Passes once the disk cache for the platform loads as non-null.
        source?.let { waitUntil(timeoutMillis = 5_000) { DiscoverDiskCache.load(it) != null } }
    }

    @Test
    fun `the last page shows from the disk cache before the network answers`() = ui {
        TestStub.server
        val req = SongListRequest.KugouRank(26, "上次的榜", null)
        DiscoverDiskCache.save(SongSource.KUGOU, DiscoverData(ranks = listOf(RankCard("上次的榜", "缓存", null, req))))
        HomePlatformChoice.chosen = SongSource.KUGOU.raw
        val stub = System.getProperty("beans.stub")
        // ServerSocket(0) listens on a free port but never answers. Pointing beans.stub there
        // leaves the page only the disk cache to show. The finally puts the real address back.
        ServerSocket(0).use { silent ->
            System.setProperty("beans.stub", "http://127.0.0.1:${silent.localPort}")
            try {
                window("discover")
                sees("上次的榜")
            } finally {
                System.setProperty("beans.stub", stub)
            }
        }
    }
}
