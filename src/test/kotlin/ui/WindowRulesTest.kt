/*
 * Checks rules of the desktop window. A second instance hands over to the first, and a boot start
 * with the background setting stays hidden until asked to show. Esc goes first to an enabled
 * handler, then to the player overlay, then to navigation. Short and long toasts last different
 * times, and a page title in the dark theme has the on-background colour. Settings changed for a
 * test are put back afterwards so later tests start from defaults.
 */
package ui

import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.awt.ComposeWindow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.window.awaitApplication
import coil3.SingletonImageLoader
import coil3.annotation.DelicateCoilApi
import com.beans.music.boot.BootReceiver
import com.beans.music.core.Prefs
import com.beans.music.core.ToastCenter
import com.beans.music.desktop.DebugShot
import com.beans.music.desktop.DesktopBack
import com.beans.music.desktop.DesktopSystem
import com.beans.music.desktop.MainWindow
import com.beans.music.desktop.handleEsc
import com.beans.music.desktop.startsHidden
import com.beans.music.ui.PlayerOverlay
import com.beans.music.ui.ThemeMode
import com.beans.music.ui.ThemeSettings
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import testutil.*

class WindowRulesTest {
    @Test
    fun `a second instance asks the first to show its window and bows out`() {
        val shown = CountDownLatch(1)
        // The first claim in this process succeeds. The second fails and instead calls the first
        // claimant's onShowRequest, which releases the latch.
        assertTrue(DesktopSystem.claimSingleInstance())
        DesktopSystem.onShowRequest = { shown.countDown() }
        assertFalse(DesktopSystem.claimSingleInstance())
        assertTrue(shown.await(5, TimeUnit.SECONDS))
    }

    @OptIn(DelicateCoilApi::class)
    @Test
    fun `a start from boot with the background setting keeps the window hidden until a second start`() {
        TestStub.server
        SingletonImageLoader.reset() // MainWindow sets its own image loader, as at a real start
        val fromBoot = arrayOf(BootReceiver.EXTRA_FROM_BOOT)
        Prefs.putBool(BootReceiver.BACKGROUND_KEY, false)
        // With the setting off, even a boot start shows the window.
        assertFalse(startsHidden(fromBoot))
        Prefs.putBool(BootReceiver.BACKGROUND_KEY, true)
        DesktopSystem.onShowRequest = null
        val visible = mutableListOf<Boolean>()
        runBlocking {
            awaitApplication {
                // With the setting on, startsHidden is true, so the window is created invisible.
                MainWindow(::exitApplication, visible = !startsHidden(fromBoot))
                LaunchedEffect(Unit) {
                    // The window registers onShowRequest once it is running. Until then there is
                    // nothing to call.
                    while (DesktopSystem.onShowRequest == null) delay(50)
                    val window = java.awt.Window.getWindows().single { it is ComposeWindow }
                    visible += window.isVisible
                    DesktopSystem.onShowRequest!!()
                    // Visibility is recorded before and after the show request. The expected
                    // [false, true] means hidden at first, then shown.
                    visible += window.isVisible
                    exitApplication()
                }
            }
        }
        // The setting is switched off again so later starts show their windows.
        Prefs.putBool(BootReceiver.BACKGROUND_KEY, false)
        assertEquals(listOf(false, true), visible)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `Esc goes to the newest enabled handler, else closes the player, else goes back`() = ui {
        val nav = window("search")
        var older = 0
        // Handlers are registered in list order, so the disabled one is the newest. Esc must skip
        // it and reach the older enabled one, whose counter becomes 1.
        val handlers = listOf(DesktopBack.Handler({ true }) { older++ }, DesktopBack.Handler({ false }) { error("disabled") })
        handlers.forEach(DesktopBack::register)
        runOnUiThread { handleEsc(DebugShot.navRef) }
        assertEquals(1, older)
        handlers.forEach(DesktopBack::unregister)
        runOnUiThread { PlayerOverlay.open.value = true }
        waitForIdle()
        // With no handlers left and the player open, Esc closes the player and leaves the route on
        // "search".
        runOnUiThread { handleEsc(DebugShot.navRef) }
        waitForIdle()
        assertFalse(PlayerOverlay.open.value)
        assertEquals("search", nav.currentDestination?.route)
        // With nothing else to close, Esc goes back from search to the start page "discover".
        runOnUiThread { handleEsc(DebugShot.navRef) }
        waitForIdle()
        assertEquals("discover", nav.currentDestination?.route)
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `a toast shows in the window and goes, and a long one outlasts a short one`() = ui {
        window("library")
        // With the clock advanced by hand, toast timings can be stepped exactly.
        mainClock.autoAdvance = false
        fun shows(text: String) = onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
        fun after(ms: Long) { mainClock.advanceTimeBy(ms); waitForIdle() }
        ToastCenter.show("已复制链接")
        // The clock moves one frame per check until the toast appears.
        until { mainClock.advanceTimeByFrame(); shows("已复制链接") }
        after(2500)
        // A short toast is gone after 2500 ms.
        assertFalse(shows("已复制链接"))
        ToastCenter.show("发现新版本 1.0.7", long = true)
        until { mainClock.advanceTimeByFrame(); shows("发现新版本 1.0.7") }
        after(2500)
        // A long toast is still up at 2500 ms and gone by 5000 ms.
        assertTrue(shows("发现新版本 1.0.7"))
        after(2500)
        assertFalse(shows("发现新版本 1.0.7"))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun `in the dark theme a page title takes the on-background colour`() = ui {
        val was = ThemeSettings.mode.value
        ThemeSettings.set(ThemeMode.DARK)
        try {
            window("library")
            // The non-clickable "音乐库" node is the page title. Its brightest pixel is taken as the
            // text colour on the dark background.
            val px = onNode(hasText("音乐库") and !hasClickAction()).captureToImage().toPixelMap()
            val colors = (0 until px.width).flatMap { x -> (0 until px.height).map { y -> px[x, y] } }
            val top = colors.maxBy { it.luminance() }
            val want = Color(0xFFF3F3F6)   // the dark scheme's onBackground (anti-aliased edges shift each channel a little)
            // The summed channel difference must stay under 0.05.
            assertTrue(abs(top.red - want.red) + abs(top.green - want.green) + abs(top.blue - want.blue) < 0.05f, "$top")
        } finally {
            ThemeSettings.set(was)
        }
    }
}
