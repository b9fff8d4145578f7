/*
 * Checks how MultiSearch merges per-source results: the earliest source's copy wins, Bilibili
 * never enters the merge, and duplicates match on normalised name and artists within a duration
 * window.
 */
package apis

import com.beans.music.api.MultiSearch
import com.beans.music.model.SongSource
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testutil.TestStub

class MultiSearchTest {
    init { TestStub.server }

    /**
     * Searches every chip except QQ; JUnit makes a new instance per test, so this runs again
     * before each test.
     */
    private val each = runBlocking {
        MultiSearch.searchEach("Night Drive", sources = MultiSearch.searchChips - SongSource.QQ)
    }

    @Test
    fun `merged results keep the copy from the earliest source and leave Bilibili out`() {
        assertEquals(3, each.getValue(SongSource.BILIBILI).size)
        val merged = MultiSearch.merge(each)
        assertEquals(List(3) { SongSource.NETEASE }, merged.map { it.source })
        // Without NetEase, Kuwo's copies win, so source order decides which copy survives.
        assertEquals(List(3) { SongSource.KUWO }, MultiSearch.merge(each - SongSource.NETEASE).map { it.source })
        assertEquals(emptyList<Any>(), MultiSearch.merge(mapOf(SongSource.BILIBILI to each.getValue(SongSource.BILIBILI))))
    }

    @Test
    fun `duplicates match on normalised name and artists within 3 seconds`() {
        val ne = each.getValue(SongSource.NETEASE)
        val kg = each.getValue(SongSource.KUGOU)
        // Uppercase, hyphens for spaces, full-width letters and 3 s more still count as the same
        // songs, leaving only the NetEase list.
        val folded = kg.map { it.copy(name = it.name.uppercase().replace(' ', '-'), artists = "Ｌｕｎａ Park", duration = it.duration + 3) }
        assertEquals(ne, MultiSearch.merge(mapOf(SongSource.NETEASE to ne, SongSource.KUGOU to folded)))
        val longer = kg.map { it.copy(duration = it.duration + 4) }
        // 4 s more is outside the 3 s window, so all 3 + 3 songs stay.
        assertEquals(6, MultiSearch.merge(mapOf(SongSource.NETEASE to ne, SongSource.KUGOU to longer)).size)
    }
}
