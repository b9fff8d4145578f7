package qq
import com.beans.music.auth.QQMusicAuth
import com.beans.music.auth.fetchQRCode
import com.beans.music.auth.poll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import testutil.TestStub
class ScratchTmpTest {
    @Test fun t() = runBlocking {
        var t0 = System.currentTimeMillis()
        fun lap(s: String) { val n = System.currentTimeMillis(); System.err.println("LAP $s ${n - t0}"); t0 = n }
        TestStub.server; lap("stub")
        QQMusicAuth.logout(); lap("logout")
        QQMusicAuth.fetchQRCode(); lap("qr")
        stubAction("/ssl.ptlogin2.qq.com/stub/scan?uin=1&qrsig=${QQMusicAuth.qrsig}"); lap("scan")
        QQMusicAuth.poll(); lap("poll")
        QQMusicAuth.verifyLogin(); lap("verify")
        val h = QQMusicAuth.cookieHeader
        QQMusicAuth.logout(); lap("logout")
        QQMusicAuth.importCookies(h); lap("import")
        Unit
    }
}
