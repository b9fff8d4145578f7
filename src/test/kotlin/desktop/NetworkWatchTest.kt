package desktop

import com.beans.music.account.AccountManager
import com.beans.music.core.NetworkMonitor
import com.beans.music.desktop.startServices
import com.beans.music.sync.LxSyncClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Test
import stub.LxSyncHub
import testutil.TestStub
import java.util.UUID
import java.util.concurrent.TimeUnit

class NetworkWatchTest {
    private val paths = mutableListOf<String>()

    /** Whether the stand-in has received a request for [path] since [paths] was last cleared. */
    private fun received(path: String): Boolean {
        while (true) paths += TestStub.server.server.takeRequest(0, TimeUnit.SECONDS)?.url?.encodedPath ?: break
        return path in paths
    }

    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timed out: ${LxSyncClient.status.value} $paths" }; Thread.sleep(50) }
    }

    private fun servicesCalled() = LxSyncClient.status.value.connected && received("/tuoz1/me") && received("/music.example/version.json")

    @Test
    fun `back online, sync reconnects, membership is refreshed and updates are checked`() = runBlocking {
        TestStub.server
        AccountManager.register("net" + UUID.randomUUID().toString().take(8), "pw")
        waitFor { LxSyncClient.status.value.connected }   // registering pairs the sync, as a last run would have
        withContext(Dispatchers.Main) { startServices() }
        waitFor(::servicesCalled)
        // offline, the watchdog closes the connection normally; the client does not reconnect by itself
        LxSyncHub.conns.forEach { it.ws.close(1000, null) }
        waitFor { LxSyncClient.status.value.message == "已断开" }
        paths.clear()
        NetworkMonitor.update(false)
        NetworkMonitor.update(true)
        waitFor(::servicesCalled)
    }
}
