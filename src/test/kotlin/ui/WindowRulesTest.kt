package ui

import androidx.compose.ui.test.ExperimentalTestApi
import com.beans.music.desktop.DebugShot
import com.beans.music.desktop.DesktopBack
import com.beans.music.desktop.DesktopSystem
import com.beans.music.desktop.handleEsc
import com.beans.music.ui.PlayerOverlay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import testutil.*

class WindowRulesTest {
    @Test
    fun `a second instance asks the first to show its window and bows out`() {
        val shown = CountDownLatch(1)
        assertTrue(DesktopSystem.claimSingleInstance())
        DesktopSystem.onShowRequest = { shown.countDown() }
        assertFalse(DesktopSystem.claimSingleInstance())
        assertTrue(shown.await(5, TimeUnit.SECONDS))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `Esc goes to the newest enabled handler, else closes the player, else goes back`() = ui {
        val nav = window("search")
        var older = 0
        val handlers = listOf(DesktopBack.Handler({ true }) { older++ }, DesktopBack.Handler({ false }) { error("disabled") })
        handlers.forEach(DesktopBack::register)
        runOnUiThread { handleEsc(DebugShot.navRef) }
        assertEquals(1, older)
        handlers.forEach(DesktopBack::unregister)
        runOnUiThread { PlayerOverlay.open.value = true }
        waitForIdle()
        runOnUiThread { handleEsc(DebugShot.navRef) }
        waitForIdle()
        assertFalse(PlayerOverlay.open.value)
        assertEquals("search", nav.currentDestination?.route)
        runOnUiThread { handleEsc(DebugShot.navRef) }
        waitForIdle()
        assertEquals("discover", nav.currentDestination?.route)
    }
}
