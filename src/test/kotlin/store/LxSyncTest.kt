/*
 * Exercises the LX sync client against the sync hub in the test server. Signing in pairs the
 * client and pulls lists another device left, local changes are pushed, and remote actions are
 * applied. A dropped socket reconnects, repeated refusals wait longer between tries, and a
 * cancelled mode choice ends syncing without retries. Syncing runs on other threads, so each check
 * polls shared state with waitFor.
 */
package store

import com.beans.music.account.AccountManager
import com.beans.music.model.Song
import com.beans.music.store.LocalLibraryStore
import com.beans.music.sync.LxMusicInfo
import com.beans.music.sync.LxSyncClient
import com.beans.music.sync.str
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import stub.LxSyncHub
import testutil.TestStub
import java.util.UUID

class LxSyncTest {
    /**
     * waitFor re-checks cond every 20 ms and fails with "timed out" once the given seconds (20 by
     * default) pass.
     */
    private fun waitFor(seconds: Int = 20, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out" }; Thread.sleep(20) }
    }

    /** A new account signs in, which pairs the sync client with the account's code. */
    private fun signIn(user: String = "sync-" + UUID.randomUUID()) = runBlocking { TestStub.server; AccountManager.register(user, "pw") }

    /**
     * Builds an action message with its name and the data parsed from JSON text.
     */
    private fun action(name: String, data: String) = buildJsonObject {
        put("action", name)
        put("data", Json.parseToJsonElement(data))
    }

    @Test
    fun `pairs with a code, pulls, pushes, applies remote changes and reconnects`() {
        val user = "sync-" + UUID.randomUUID()
        // Lists another device of this account left on the server.
        LxSyncHub.action(user, action("list_create", """{"position":0,"listInfos":[{"id":"far","name":"远端"}]}"""), null)
        // Signing in connects the client, and its first pull should bring in the "far" list left
        // on the server.
        signIn(user)
        waitFor { LxSyncClient.status.value.connected }
        assertTrue(LocalLibraryStore.userLists.any { it.id == "far" && it.name == "远端" })

        val mine = LocalLibraryStore.createPlaylist("本机")
        // The list made on this device must appear in the hub's stored userList.
        waitFor { LxSyncHub.data(user)["userList"]!!.jsonArray.any { it.jsonObject.str("id") == mine.id } }

        val song = LxMusicInfo.build(Song(9, "远端的歌"))
        // A song built by LxMusicInfo is added at the top of "far" from the server side. The
        // client must apply it to its local copy.
        LxSyncHub.action(user, action("list_music_add", """{"id":"far","musicInfos":[$song],"addMusicLocationType":"top"}"""), null)
        waitFor { LocalLibraryStore.playlists.value.first { it.id == "far" }.songs.map { it.name } == listOf("远端的歌") }

        // Closing every server-side socket with 1001 drops the connection. The next two waits see
        // the client go down and then come back by itself.
        LxSyncHub.conns.forEach { it.ws.close(1001, null) }
        waitFor { !LxSyncClient.status.value.connected }
        waitFor { LxSyncClient.status.value.connected }
        // A rename made after the reconnect must still reach the server.
        LocalLibraryStore.renamePlaylist(mine.id, "本机二")
        waitFor { LxSyncHub.data(user)["userList"]!!.jsonArray.any { it.jsonObject.str("name") == "本机二" } }
    }

    @Test
    fun `the reconnect delay grows every second failure`() {
        signIn()
        waitFor { LxSyncClient.status.value.connected }
        // A new password gives the account a new code, so the server refuses this device from now on.
        runBlocking { AccountManager.changePassword("pw", "pw2") }
        LxSyncHub.conns.forEach { it.ws.close(1001, null) }
        // Keeps the first time each status message appears. LinkedHashMap keeps insertion order,
        // and putIfAbsent never overwrites a time.
        val seen = LinkedHashMap<String, Long>()
        waitFor(30) {
            seen.putIfAbsent(LxSyncClient.status.value.message, System.currentTimeMillis())
            "正在重连…（3）" in seen
        }
        // Disconnecting stops further retries before the timings are checked.
        LxSyncClient.disconnect()
        // These are the times of attempts 1 to 3. The wait before attempt 3 must be longer than
        // the wait before attempt 2.
        val t = (1..3).map { seen.getValue("正在重连…（$it）") }
        assertTrue(t[2] - t[1] > t[1] - t[0], "waits ${t[1] - t[0]}, ${t[2] - t[1]}")
    }

    @Test
    fun `close code 4100 stops retrying`() {
        signIn()
        waitFor { LxSyncClient.status.value.connected }
        // The account's token is the code the client pairs with.
        val code = AccountManager.account.value!!.token
        AccountManager.logout()
        // Signed out, a new pairing asks for the sync mode; cancelling it fails the sync.
        LxSyncClient.connectWithCode(TestStub.base, code)
        waitFor { LxSyncClient.modeRequest.value != null }
        LxSyncClient.answerMode("cancel")
        waitFor { LxSyncClient.status.value.message == "同步失败，请重新开关同步" }
        // After three more seconds the failure message still stands and the hub holds no
        // connection, so no new attempt was made.
        Thread.sleep(3000)
        assertEquals("同步失败，请重新开关同步", LxSyncClient.status.value.message)
        assertTrue(LxSyncHub.conns.isEmpty())
    }
}
