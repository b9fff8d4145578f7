/*
 * Drives the QQ and NetEase login pages. Each first refuses a bad paste: a QQ cookie with no uin,
 * or an empty NetEase paste. QQ then logs in by a QR scan that the test plays out in two steps
 * through scan. NetEase logs in with a pasted cookie line. Both tests log out at the start and the
 * end, because login state outlives a test.
 */
package ui2

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextInput
import com.beans.music.auth.NetEaseAuth
import com.beans.music.auth.QQMusicAuth
import com.beans.music.core.Http
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import testutil.*

@OptIn(ExperimentalTestApi::class)
class LoginPagesTest {
    /** What the phone does with the QR code, through the stand-in's action. */
    private fun scan(step: String) = runBlocking { Http.get("${TestStub.base}/ssl.ptlogin2.qq.com/stub/scan?step=$step&nick=扫码豆") }

    @Test
    fun `QR login completes when the scan is confirmed, a cookie without login keys is refused`() = ui {
        QQMusicAuth.logout()
        window("login/qq")
        // The cookie holds only pgv_pvid and foo, with no uin, so the import has to be refused.
        onNode(hasSetTextAction()).performTextInput("pgv_pvid=1; foo=bar")
        press("导入登录状态")
        sees("Cookie 里没有 uin")
        sees("用手机 QQ 扫码登录")
        // The scan step alone only changes the page text; login waits for the confirm step.
        scan("scan")
        sees("已扫码，请在手机上确认")
        scan("confirm")
        until { QQMusicAuth.isLoggedIn.value }
        // The nickname is the nick value that scan passed to the server.
        assertEquals("扫码豆", QQMusicAuth.nickname.value)
        QQMusicAuth.logout()
    }

    @Test
    fun `a pasted cookie logs NetEase in and an empty paste is refused`() = ui {
        NetEaseAuth.logout()
        window("login/netease")
        press("导入登录状态")
        sees("未检测到有效登录态")
        // The paste keeps its "Cookie: " prefix, and the login is still expected to succeed.
        onNode(hasSetTextAction()).performTextInput("Cookie: MUSIC_U=stubMusicU9001; __csrf=abc")
        press("导入登录状态")
        until { NetEaseAuth.isLoggedIn.value }
        assertEquals("豆豆", NetEaseAuth.user.value?.nickname)
        NetEaseAuth.logout()
    }
}
