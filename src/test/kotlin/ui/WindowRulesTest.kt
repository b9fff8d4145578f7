package ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.runComposeUiTest
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.beans.music.desktop.DesktopSystem
import com.beans.music.desktop.handleEsc
import com.beans.music.ui.PlayerOverlay
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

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
    fun `Esc goes to the newest enabled handler, else closes the player, else goes back`() = runComposeUiTest {
        var older = 0
        var newer = 0
        var armed by mutableStateOf(true)
        lateinit var nav: NavHostController
        setContent {
            nav = rememberNavController()
            NavHost(nav, "a") {
                composable("a") {}
                composable("b") {
                    if (armed) {
                        BackHandler { older++ }
                        BackHandler(enabled = false) { newer++ }
                    }
                }
            }
        }
        runOnUiThread { nav.navigate("b") }
        waitForIdle()
        runOnUiThread { handleEsc(nav) }
        assertEquals(1 to 0, older to newer)
        armed = false
        PlayerOverlay.open.value = true
        waitForIdle()
        runOnUiThread { handleEsc(nav) }
        assertFalse(PlayerOverlay.open.value)
        assertEquals("b", nav.currentDestination?.route)
        runOnUiThread { handleEsc(nav) }
        waitForIdle()
        assertEquals("a", nav.currentDestination?.route)
    }
}
