/*
 * Tests third-party sources. A member account causes BuiltinSource to fetch its script, which
 * resolves Kuwo and QQ songs; once membership ends, the next refresh deletes the script. The other
 * tests cover the import parser, raceFirstNonNull, quality step-down in a script source, replacing
 * a destroyed script runtime, and the utilities that scripts can call.
 * ThirdPartyAudioQuality.current and the account's VIP state are global, so the first test
 * restores both in finally.
 */
package source

import com.beans.music.account.AccountManager
import com.beans.music.api.MultiSearch
import com.beans.music.core.Http
import com.beans.music.model.SongSource
import com.beans.music.model.ThirdPartyAudioQuality
import com.beans.music.player.PlayerController
import com.beans.music.source.BuiltinSource
import com.beans.music.source.LXScriptSourceRunner
import com.beans.music.source.ThirdPartySource
import com.beans.music.source.ThirdPartySourceImportException
import com.beans.music.source.ThirdPartySourceImportParser
import com.beans.music.source.UnblockService
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import stub.Accounts
import stub.BUILTIN_SCRIPT
import testutil.TestStub
import java.util.UUID

class SourceTest {
    /**
     * Reading TestStub.server forces it to initialise before any request.
     */
    init { TestStub.server }

    /** 24bit 一律拒绝，其余音质给各自主机上的地址。 */
    private val stepScript = ThirdPartySource(name = "降档", template = "", script = """
lx.on(lx.EVENT_NAMES.request, ({ info }) => info.type === 'flac24bit' ? Promise.reject(new Error('无此音质'))
  : Promise.resolve({ url: 'https://h' + info.type + '.example/a.mp3', type: info.type }))
""")

    /**
     * Sends a request with a fixed title, artist and Kuwo source and empty or zero other fields.
     * Only the source, the quality and the excluded hosts vary.
     */
    private suspend fun ask(src: ThirdPartySource, q: ThirdPartyAudioQuality, excluded: Set<String> = emptySet()) =
        UnblockService.scriptSourceRequest(src, "歌", "歌手", 0, SongSource.KUWO, "", "", "", q, excluded, "", 0.0, false)

    @Test
    fun `a member's app fetches and runs the built-in script and plays Kuwo and region-blocked QQ songs, and a 403 removes it`() = runBlocking {
        // A random suffix keeps repeated runs from registering the same name twice.
        val u = "src" + UUID.randomUUID().toString().take(8)
        AccountManager.register(u, "pw")
        // 86 400 000 ms is 24 hours, so the account is a member for a day.
        Accounts.byName[u]!!.vipUntil = System.currentTimeMillis() + 86_400_000
        AccountManager.refreshVip()
        // force = true fetches the script now instead of waiting for the normal refresh.
        BuiltinSource.refreshIfNeeded(force = true)
        assertEquals("tuoz1 整合音源", BuiltinSource.activeSource()?.name)
        ThirdPartyAudioQuality.current = ThirdPartyAudioQuality.FLAC24BIT
        try {
            val kuwo = PlayerController.resolveForPreload(MultiSearch.search(SongSource.KUWO, "夏夜微风").first())!!
            // 替身只有 16 位音频：脚本按 fallbackTypes 降到 flac
            assertEquals(true to ThirdPartyAudioQuality.FLAC, kuwo.isThirdParty to kuwo.tpQuality)
            // The body starts with a RIFF header.
            assertEquals("RIFF", String(Http.get(kuwo.url).body, 0, 4))
            // The region-blocked QQ song resolves through the third-party script.
            val qq = PlayerController.resolveForPreload(MultiSearch.search(SongSource.QQ, "雨后").first())!!
            assertTrue(qq.isThirdParty)
            // Membership ended on the server while this copy still thinks it is a member: the 403 deletes the script and refreshes the status.
            Accounts.byName[u]!!.vipUntil = 0
            BuiltinSource.refreshIfNeeded(force = true)
            assertNull(BuiltinSource.source())
            assertFalse(AccountManager.isVip())
        } finally {
            ThirdPartyAudioQuality.current = ThirdPartyAudioQuality.KB320
            Accounts.byName[u]!!.vipUntil = 0
            AccountManager.refreshVip()
        }
    }

    @Test
    fun `import parses a script and a JSON list and refuses a broken one`() {
        // The built-in script parses to exactly one source, and it is recognised as a script
        // source.
        val s = ThirdPartySourceImportParser.parse(BUILTIN_SCRIPT, "默认").single()
        assertEquals("tuoz1 整合音源" to true, s.name to UnblockService.isScriptSource(s))
        val list = ThirdPartySourceImportParser.parse(
            """[{"name":"A","template":"https://a.example/u?k={keyword}","urlPath":"data.url"},{"name":"空"}]""", "默认")
        // The entry that has only a name is dropped, and the one with a template and urlPath is
        // kept.
        assertEquals(listOf("A" to "data.url"), list.map { it.name to it.urlPath })
        // Truncated JSON gives Unsupported. A list whose entries are all invalid gives
        // NoValidSource.
        assertThrows<ThirdPartySourceImportException.Unsupported> { ThirdPartySourceImportParser.parse("""[{"name":"A",""", "默认") }
        assertThrows<ThirdPartySourceImportException.NoValidSource> { ThirdPartySourceImportParser.parse("""[{"name":"空"}]""", "默认") }
    }

    @Test
    fun `raceFirstNonNull takes the first non-null and cancels the rest`() = runBlocking {
        var slowDone = false
        // Four racers: one returns null, one throws, one takes 5 s and one takes 50 ms. The null
        // and the exception count as losses, the 50 ms racer wins, and the 5 s racer is cancelled
        // before it can set slowDone.
        val r = UnblockService.raceFirstNonNull(listOf<suspend () -> String?>({ null }, { error("坏源") }, { delay(5_000); slowDone = true; "慢" }, { delay(50); "快" }))
        assertEquals("快", r)
        assertFalse(slowDone)
        // When every racer returns null or throws, the result is null.
        assertNull(UnblockService.raceFirstNonNull(listOf<suspend () -> String?>({ null }, { error("坏源") })))
    }

    @Test
    fun `a script source steps quality down past refused qualities and excluded hosts`() = runBlocking {
        val r = ask(stepScript, ThirdPartyAudioQuality.FLAC24BIT, setOf("hflac.example"))
        // flac24bit is refused by the script and the flac host is excluded, so the request steps
        // down to 320k. The script builds the URL as "h" + type, which gives h320k.example.
        assertEquals("https://h320k.example/a.mp3" to ThirdPartyAudioQuality.KB320, r?.url to r?.quality)
    }

    @Test
    fun `a dead runtime is replaced by a fresh one`() = runBlocking {
        // Reads the runner's cache on its own dispatcher. single() requires exactly one runtime
        // for stepScript's id.
        suspend fun runtime() = withContext(LXScriptSourceRunner.dispatcher) { LXScriptSourceRunner.cache.values.single { it.sourceID == stepScript.id } }
        assertNotNull(ask(stepScript, ThirdPartyAudioQuality.KB320))
        val old = runtime()
        // Destroys the runtime on the runner's dispatcher, so the next request must create a new
        // one instead of reusing it.
        withContext(LXScriptSourceRunner.dispatcher) { old.destroy() }
        assertNotNull(ask(stepScript, ThirdPartyAudioQuality.KB320))
        assertNotSame(old, runtime())
    }

    @Test
    fun `scripts get timers, md5 and buffers from the runtime`() = runBlocking {
        val src = ThirdPartySource(name = "工具", template = "", script = """
const { crypto, buffer } = lx.utils
lx.on(lx.EVENT_NAMES.request, () => new Promise(res => setTimeout(v => res('https://x.example/' + crypto.md5('a') + '/' + v), 10,
  buffer.bufToString(buffer.from('中', 'utf8'), 'hex'))))
""")
        // The expected path is the MD5 of "a", then the hex of the UTF-8 bytes of 中, which
        // setTimeout passes to its callback after 10 ms.
        assertEquals("https://x.example/0cc175b9c0f1b6a831c399e269772661/e4b8ad", ask(src, ThirdPartyAudioQuality.KB128)?.url)
    }
}
