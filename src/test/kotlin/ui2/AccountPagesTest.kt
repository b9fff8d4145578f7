/*
 * Drives the account window through a whole account's life, and checks the membership text on its
 * own. The first test registers a fresh user, uploads a generated picture as avatar and resets it,
 * fails and then passes a password change, and logs back in with the new password. The second
 * registers through AccountManager, opens the VIP page and tries a redeem code. AccountManager is
 * a shared object whose signed-in account outlives each test, so the UI tests log out before or
 * after they run.
 */
package ui2

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import com.beans.music.account.AccountManager
import com.beans.music.core.Http
import com.beans.music.ui.avatarPicker
import com.beans.music.ui.vipStatusText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import testutil.*

@OptIn(ExperimentalTestApi::class)
class AccountPagesTest {
    @Test
    fun `register, avatar, password, log out and log in with the new password`() = ui {
        // Starts signed out whatever an earlier test left behind, so the window opens on the
        // register and login form.
        AccountManager.logout()
        // At 900 pixels wide the picture is wider than 512, so the width check below can only pass
        // if the server shrank it.
        val png = File.createTempFile("avatar", ".png").also { ImageIO.write(BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        // Pressing 更换头像 now takes this file with no user choice involved.
        avatarPicker = { png }
        window("account")
        // The nanoTime suffix keeps the name unused, because registering a taken name is refused.
        val name = "ui" + System.nanoTime()
        press("注册")
        type("用户名", name); type("密码", "pw1")
        press("注册并登录")
        sees(name)
        press("更换头像")
        // The upload finishes later than the press, so the test waits for the account to carry an
        // avatar before it fetches the picture.
        until { AccountManager.account.value?.avatar != null }
        // The server keeps the picture shrunk to 512 wide.
        assertEquals(512, ImageIO.read(Http.get(AccountManager.account.value!!.avatarUrl!!).body.inputStream()).width)
        press("恢复默认头像")
        until { AccountManager.account.value?.avatar == null }
        press("修改密码")
        type("原密码", "wrong"); type("新密码", "pw2")
        press("确定")
        sees("原密码不对")
        // The field still holds "wrong", so it is cleared first; otherwise the right password
        // would be typed after it.
        onNode(hasText("原密码") and hasSetTextAction()).performTextClearance()
        type("原密码", "pw1")
        press("确定")
        // The dialog closing, with no 原密码 field left, is the sign that the change was accepted.
        until { onAllNodes(hasText("原密码")).fetchSemanticsNodes().isEmpty() }
        press("退出登录")
        press("确定")
        type("用户名", name); type("密码", "pw2")
        press("立即登录")
        // Only the new password can sign in now, so reaching this account proves the change stuck.
        until { AccountManager.account.value?.username == name }
        AccountManager.logout()
    }

    @Test
    fun `the vip page lists the plans and shows the refused redeem code`() = ui {
        // Registering through AccountManager opens the window already signed in, with no form to
        // fill.
        runBlocking { AccountManager.register("vip" + System.nanoTime(), "pw") }
        window("account")
        press("会员中心")
        sees("年度会员")
        scrollTo("输入兑换码")
        type("输入兑换码", "FREE-VIP-2099")
        press("兑换")
        sees("兑换失败：兑换码无效")
        // Every redeem code is refused, so the status stays at never subscribed.
        sees("未开通")
        AccountManager.logout()
    }

    @Test
    fun `membership text covers none, expired, lifetime and days left`() {
        val now = AccountManager.trustedNow()
        // A value of 0 means the account was never a member.
        assertEquals("未开通", vipStatusText(0))
        assertEquals("已过期", vipStatusText(now - 1000))
        assertEquals("永久会员", vipStatusText(AccountManager.LIFETIME))
        // Here 172,800,000 − 60,000 = 172,740,000 ms is just under two days ahead, yet the text
        // must still read 2 days, so a part day counts as a whole one.
        assertTrue(vipStatusText(now + 2 * 86_400_000L - 60_000).endsWith("剩 2 天）"))
    }
}
