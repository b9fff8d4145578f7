/*
 * Exercises AccountManager and the update check against the local stub server. A new account
 * without membership is refused the built-in source, and expiry follows a stored server clock
 * instead of the system clock. A password changed elsewhere ends the session on the next refresh,
 * and a newer version is announced only once. The account tests register a fresh random name so
 * they share no stub account, and toast checks subscribe to ToastCenter.messages before the call
 * that emits.
 */
package account

import android.os.SystemClock
import com.beans.music.account.AccountManager
import com.beans.music.account.AccountManager.AccountException
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.source.BuiltinSource
import com.beans.music.sync.LxSyncClient
import com.beans.music.update.AppUpdater
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.Accounts
import testutil.TestStub
import java.util.UUID

class AccountManagerTest {
    private val base = TestStub.base
    /**
     * "u" plus the first 8 characters of a random UUID, 9 characters in all.
     */
    private fun name() = "u" + UUID.randomUUID().toString().take(8)
    private val day = 86_400_000L

    @Test
    fun `the built-in source is for members only`() = runBlocking {
        val u = name()
        AccountManager.register(u, "pw")
        BuiltinSource.refreshIfNeeded(force = true)
        assertNull(BuiltinSource.activeSource())
        // The server answers a non-member with 403, carried on the AccountException's status.
        assertEquals(403, assertThrows<AccountException> { runBlocking { AccountManager.builtinSource("") } }.status)
    }

    @Test
    fun `trusted time follows the server clock, not a system clock set back`() = runBlocking {
        val u = name()
        AccountManager.register(u, "pw")
        // Sets membership in the stub's account record to one hour from now, so refreshVip makes
        // the user a member.
        Accounts.byName[u]!!.vipUntil = System.currentTimeMillis() + 3_600_000
        AccountManager.refreshVip()
        assertTrue(AccountManager.isVip())
        // 服务器说现在已是两小时后（本机时钟被往回拨了）：会员不再有效
        val server = System.currentTimeMillis() + 7_200_000
        // The pref holds "serverMillis,elapsedRealtime"; with the server two hours ahead, the test
        // expects trustedNow to be at least that time, so the one-hour membership has lapsed.
        Prefs.putString("beans.account.serverClock", "$server,${SystemClock.elapsedRealtime()}")
        assertTrue(AccountManager.trustedNow() >= server)
        assertFalse(AccountManager.isVip())
        // 记录的开机时长比现在大（重启过）：不再往前推
        Prefs.putString("beans.account.serverClock", "$server,${SystemClock.elapsedRealtime() + day}")
        assertEquals(server, AccountManager.trustedNow())
    }

    @Test
    fun `a stale code (401) ends the session through handleAuthFailure`() = runBlocking {
        val u = name()
        AccountManager.register(u, "pw")
        // 在别的设备上改了密码
        Http.postRaw("$base/tuoz1/password", """{"username":"$u","password":"pw","newPassword":"pw9"}""", "application/json")
        // UNDISPATCHED runs the async up to its first suspension at once, so it is already
        // collecting before refreshVip posts the toast.
        val toast = async(start = CoroutineStart.UNDISPATCHED) { ToastCenter.messages.first { it == "账号已在别处更换密码，请重新登录" } }
        AccountManager.refreshVip()
        assertNotNull(withTimeoutOrNull(5000) { toast.await() })
        assertFalse(LxSyncClient.status.value.connected)
        // A 403 does not count as an auth failure: handleAuthFailure returns false.
        assertFalse(AccountManager.handleAuthFailure(AccountException("x", 403)))
    }

    @Test
    fun `the update check tells of a newer version once`() = runBlocking {
        val got = mutableListOf<String>()
        val job = launch(start = CoroutineStart.UNDISPATCHED) { ToastCenter.messages.collect { got += it } }
        AppUpdater.autoCheck()
        // The second call finds the same versionCode already announced and stays silent.
        AppUpdater.autoCheck()
        // Gives the collector time to receive the emitted toasts before it is cancelled.
        delay(300)
        job.cancel()
        assertEquals(listOf("发现新版本 1.0.7，请到官网下载更新"), got.filter { it.startsWith("发现新版本") })
    }
}
