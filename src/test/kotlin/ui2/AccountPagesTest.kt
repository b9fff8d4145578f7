package ui2

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beans.music.account.AccountManager
import com.beans.music.ui.AccountScreen
import com.beans.music.ui.BeansTheme
import com.beans.music.ui.VipScreen
import com.beans.music.ui.vipStatusText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import testutil.TestStub
import ui.app
import ui.tap
import ui.waitForText
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO

@OptIn(ExperimentalTestApi::class)
class AccountPagesTest {
    private fun androidx.compose.ui.test.ComposeUiTest.field(label: String, text: String) =
        onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

    @Test
    fun `register, avatar, password, log out and log in with the new password`() = runComposeUiTest {
        TestStub.server
        AccountManager.logout()
        val png = File.createTempFile("avatar", ".png").also { ImageIO.write(BufferedImage(900, 600, BufferedImage.TYPE_INT_RGB), "png", it) }
        setContent {
            BeansTheme {
                val nav = rememberNavController()
                NavHost(nav, "account") { composable("account") { AccountScreen(nav) { png } }; composable("vip") { VipScreen(nav) } }
            }
        }
        val name = "ui" + System.nanoTime()
        tap("注册")
        field("用户名", name); field("密码", "pw1")
        tap("注册并登录")
        waitForText(name)
        tap("更换头像")
        until { AccountManager.account.value?.avatar != null }
        tap("恢复默认头像")
        until { AccountManager.account.value?.avatar == null }
        tap("修改密码")
        field("原密码", "wrong"); field("新密码", "pw2")
        tap("确定")
        waitForText("原密码不对")
        onNode(hasText("原密码") and hasSetTextAction()).performTextClearance()
        field("原密码", "pw1")
        tap("确定")
        until { onAllNodes(hasText("原密码")).fetchSemanticsNodes().isEmpty() }
        tap("退出登录")
        tap("确定")
        field("用户名", name); field("密码", "pw2")
        tap("立即登录")
        until { AccountManager.account.value?.username == name }
    }

    @Test
    fun `the vip page lists the plans and shows the refused redeem code`() = runComposeUiTest {
        TestStub.server
        runBlocking { AccountManager.register("vip" + System.nanoTime(), "pw") }
        app("account")
        tap("会员中心")
        waitForText("年度会员")
        field("输入兑换码", "FREE-VIP-2099")
        tap("兑换")
        waitForText("兑换失败：兑换码无效")
        waitForText("未开通")
    }

    @Test
    fun `membership text covers none, expired, lifetime and days left`() {
        val now = AccountManager.trustedNow()
        assertEquals("未开通", vipStatusText(0))
        assertEquals("已过期", vipStatusText(now - 1000))
        assertEquals("永久会员", vipStatusText(AccountManager.LIFETIME))
        assertTrue(vipStatusText(now + 2 * 86_400_000L - 60_000).endsWith("剩 2 天）"))
    }
}
