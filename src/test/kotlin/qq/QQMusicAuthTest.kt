/*
 * Tests QQ sign-in and the account calls that depend on it. stubAction calls control paths on the
 * TestStub server to act out a phone scan, a refusal or an expired login; qqLogin uses them to run
 * the whole QR flow for a given uin. The tests cover the scan states, finding an expired login and
 * renewing it with the refresh key, fetching an official URL again after renewal, and importing
 * cookies. They also cover creating and deleting playlists, back-filling the love list into QQ
 * liked songs, and liking songs by id or by mid.
 */
package qq

import com.beans.music.api.QQMusicApi
import com.beans.music.auth.QQMusicAuth
import com.beans.music.auth.QQMusicAuth.ScanState
import com.beans.music.auth.poll
import com.beans.music.core.Http
import com.beans.music.core.Prefs
import com.beans.music.model.BeansAudioQuality
import com.beans.music.model.Song
import com.beans.music.model.SongSource
import com.beans.music.store.LocalLibraryStore
import com.beans.music.store.QQLikeSync
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestStub

/** The stand-in's actions: a phone scanning the QR, and a login running out. */
internal suspend fun stubAction(path: String) = Http.get(TestStub.base + path)

/** Signs in through the QR flow as [uin]. */
internal suspend fun qqLogin(uin: Long = 10001) {
    // Forces TestStub to initialise and drops any earlier session before a new QR code is fetched.
    TestStub.server
    QQMusicAuth.logout()
    QQMusicAuth.fetchQRCode()
    // The scan must carry the qrsig set by fetchQRCode, so the two calls must run in this order.
    stubAction("/ssl.ptlogin2.qq.com/stub/scan?uin=$uin&qrsig=${QQMusicAuth.qrsig}")
    assertEquals(ScanState.SUCCESS, QQMusicAuth.poll())
}

/**
 * The default uin matches qqLogin's default, so a test that logs in with another uin must pass it
 * here too.
 */
private suspend fun expire(uin: Long = 10001) = stubAction("/u.y.qq.com/stub/expire?uin=$uin")

class QQMusicAuthTest {
    @Test
    fun `QR login goes through its scan states and signs in`() = runBlocking {
        TestStub.server
        QQMusicAuth.logout()
        // Checks the first byte of the fetched code data. Before any scan, the first poll reports
        // WAITING.
        assertEquals(0x89.toByte(), QQMusicAuth.fetchQRCode()[0])
        assertEquals(ScanState.WAITING, QQMusicAuth.poll())
        // Each control call moves the flow on by one state: scanned, then signed in as uin 10001.
        stubAction("/ssl.ptlogin2.qq.com/stub/scan?step=scan&qrsig=${QQMusicAuth.qrsig}")
        assertEquals(ScanState.SCANNED, QQMusicAuth.poll())
        stubAction("/ssl.ptlogin2.qq.com/stub/scan?uin=10001&qrsig=${QQMusicAuth.qrsig}")
        assertEquals(ScanState.SUCCESS, QQMusicAuth.poll())
        assertTrue(QQMusicAuth.isLoggedIn.value)
        assertEquals("10001", QQMusicAuth.uin)
        assertEquals("豆豆", QQMusicAuth.nickname.value)
        // The code is used up once it signed in.
        assertEquals(ScanState.EXPIRED, QQMusicAuth.poll())

        QQMusicAuth.fetchQRCode()
        // A fresh code is fetched here, because the previous one is used up.
        stubAction("/ssl.ptlogin2.qq.com/stub/scan?step=refuse&qrsig=${QQMusicAuth.qrsig}")
        assertEquals(ScanState.REFUSED, QQMusicAuth.poll())
    }

    @Test
    fun `an expired login is found, shown and renewed by its refresh key`() = runBlocking {
        qqLogin()
        assertEquals(true, QQMusicAuth.verifyLogin())
        // The key is saved so the test can show that renewal replaced it.
        val key = QQMusicAuth.loginKey
        expire()
        assertEquals(false, QQMusicAuth.verifyLogin())
        assertTrue(QQMusicAuth.expired.value)

        // keepAlive renews the expired login: the expired flag clears and loginKey changes.
        QQMusicAuth.keepAlive()
        assertFalse(QQMusicAuth.expired.value)
        assertNotEquals(key, QQMusicAuth.loginKey)
        assertEquals(true, QQMusicAuth.verifyLogin())

        // Without a refresh key an expired music key cannot be renewed.
        Prefs.remove("beans.qqmusic.refresh.v1")
        expire()
        // With the refresh key gone, recovery returns false and the expired flag stays set.
        assertFalse(QQMusicAuth.recoverIfExpired())
        assertTrue(QQMusicAuth.expired.value)
    }

    @Test
    fun `official URL refused for an expired login is fetched again after renewal`() = runBlocking {
        qqLogin()
        expire()
        QQMusicApi.resetRegionBlock()
        // Resetting expiryChecked makes the URL request check the login again. With EXHIGH it then
        // returns M800 after renewal, and no region strike is counted.
        QQMusicApi.expiryChecked = false
        val r = QQMusicApi.songURLResult("0039Mid0000001", null, BeansAudioQuality.EXHIGH)
        assertEquals("M800", r?.br)
        assertEquals(0, QQMusicApi.regionStrikes)
    }

    @Test
    fun `pasted cookies sign in only when complete and still valid`() = runBlocking {
        qqLogin()
        val header = QQMusicAuth.cookieHeader
        QQMusicAuth.logout()
        assertEquals("", QQMusicAuth.cookieHeader)
        // A non-null result marks a refused import. The incomplete cookie string is refused, while
        // the full header is accepted and signs in.
        assertNotNull(QQMusicAuth.importCookies("pgv_pvid=1; uin=o0123"))
        assertNull(QQMusicAuth.importCookies("pgv_pvid=1; $header"))
        assertTrue(QQMusicAuth.isLoggedIn.value)
        assertEquals(true, QQMusicAuth.verifyLogin())

        QQMusicAuth.logout()
        expire()
        // Cookies from a login that has since expired are refused and leave the account logged
        // out.
        assertNotNull(QQMusicAuth.importCookies(header))
        assertFalse(QQMusicAuth.isLoggedIn.value)
    }

    @Test
    fun `QQ playlists are created and deleted only when logged in`() = runBlocking {
        TestStub.server
        QQMusicAuth.logout()
        // Logged out, creating a playlist fails without any request to the account.
        assertFalse(QQMusicApi.createPlaylist("通勤"))
        qqLogin(10002)
        assertTrue(QQMusicApi.createPlaylist("通勤"))
        assertTrue(QQMusicApi.deletePlaylist(1))
        // Deleting playlist 1 succeeds once and fails the second time, because it is already gone.
        assertFalse(QQMusicApi.deletePlaylist(1))
    }

    @Test
    fun `the love list is back-filled into QQ liked songs`() = runBlocking {
        TestStub.server
        QQMusicAuth.logout()
        val netease = Song(id = 200002, name = "萤火", artists = "林夏", source = SongSource.NETEASE)
        // The NetEase song goes into the love list before login, so the sync after login has to
        // match it to a QQ song by its details.
        LocalLibraryStore.addSong(netease, "love")
        qqLogin(10003)
        val r = QQLikeSync.syncAllLove()
        assertEquals(0, r.failed)
        assertTrue(QQMusicApi.favoriteSongs().any { it.qqMid == "0039Mid0000002" })
    }

    @Test
    fun `likes go by id, by mid without one, and survive an expired login`() = runBlocking {
        qqLogin(10004)
        // byId comes from a search and carries a QQ id. byMid has id 0, so it can only be liked by
        // its mid.
        val byId = QQMusicApi.searchSongs("城市灯火", 1)
        val byMid = Song(id = 0, name = "雨后", source = SongSource.QQ, qqMid = "0039Mid0000006")
        // Expiring the login before liking checks that the like still succeeds.
        expire(10004)
        assertTrue(QQMusicApi.likeSongs(byId + byMid, true))
        assertEquals(listOf("雨后", "城市灯火"), QQMusicApi.favoriteSongs().map { it.name })
        // Liking a song that is already liked still returns true.
        assertTrue(QQMusicApi.likeSongs(listOf(byMid), true))
        assertTrue(QQMusicApi.likeSongs(byId, false))
        assertEquals(listOf("雨后"), QQMusicApi.favoriteSongs().map { it.name })
        QQMusicAuth.logout()
        // Logged out, liking fails and returns false.
        assertFalse(QQMusicApi.likeSongs(byId, true))
    }
}
