/*
 * Shared helpers for the player tests. Touching P initialises TestStub and starts collecting toast
 * messages. Its getters read the controller's current state and position on every access. ui runs
 * a block on Dispatchers.Main and waits for its result, waitFor polls a condition with a deadline,
 * and song builds a Song for a chosen platform from a Catalog entry.
 */
package player

import com.beans.music.core.ToastCenter
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.player.PlayerController
import com.beans.music.player.PlayerUiState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import stub.Catalog
import testutil.TestStub
import java.util.Collections

/** The controller is driven on the UI thread, as the window does; the engine is the libmpv stand-in. */
object P {
    /**
     * A synchronized list, because the collector appends on an IO thread while the test thread
     * reads and clears it.
     */
    val toasts: MutableList<String> = Collections.synchronizedList(mutableListOf())

    init {
        TestStub.server
        // Collection starts on the first use of P and keeps running for the rest of the test JVM.
        CoroutineScope(Dispatchers.IO).launch { ToastCenter.messages.collect { toasts += it } }
    }

    /**
     * A getter rather than a stored value, so every waitFor condition sees the latest state.
     */
    val st: PlayerUiState get() = PlayerController.state.value
    val progress: Double get() = PlayerController.getProgressSeconds()

    /**
     * runBlocking blocks the calling test thread until the block has finished on the main
     * dispatcher, and returns the block's value.
     */
    fun <T> ui(block: () -> T): T = runBlocking { withContext(Dispatchers.Main) { block() } }

    /**
     * Checks the condition every 50 ms, 8 s by default. On timeout, check throws an
     * IllegalStateException whose message includes the state at that moment.
     */
    fun waitFor(ms: Long = 8000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what: $st" }
            Thread.sleep(50)
        }
    }

    /** A catalogue song as the platform's API gives it. */
    fun song(key: String, source: SongSource = SongSource.NETEASE): Song {
        // The !! throws if the catalogue has no such key. The id comes from kugouAlbumAudioId for
        // KUGOU, qqId for QQ, and neteaseId for every other source, Bilibili included.
        val o = Catalog.song(key)!!
        return Song(
            id = when (source) { SongSource.KUGOU -> o.getLong("kugouAlbumAudioId"); SongSource.QQ -> o.getLong("qqId"); else -> o.getLong("neteaseId") },
            name = o.getString("name"), artists = Catalog.artistNames(o).joinToString(" / "), album = o.getString("album"),
            duration = o.getDouble("duration"), source = source, qqMid = o.getString("qqMid"), qqMediaMid = o.getString("qqMediaMid"),
            kugouHash = o.getString("kugouHash"), kugouAlbumId = o.getString("kugouAlbumId"),
            kugouAlbumAudioId = o.getString("kugouAlbumAudioId"), bvid = o.getString("bvid"), biliCid = o.getLong("cid"),
        )
    }
}
