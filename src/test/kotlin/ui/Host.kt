package ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.beans.music.desktop.appRoutes
import com.beans.music.ui.BeansTheme
import testutil.TestStub

/** The window's routes from [start], against the stand-in; returns the navigator. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.app(start: String): NavHostController {
    TestStub.server
    lateinit var nav: NavHostController
    setContent { BeansTheme { nav = rememberNavController(); NavHost(nav, start) { appRoutes(nav) } } }
    waitForIdle()
    return nav
}

/** Waits for a node showing [text] (and all of [also]), clicks it and lets what it starts settle. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.tap(text: String, vararg also: String) {
    val m = also.fold(hasText(text) and hasClickAction()) { acc, t -> acc and hasText(t) }
    waitFor(m)
    // On the UI thread, as in the window (the navigator's lifecycles are bound to it).
    val click = onAllNodes(m).onFirst().fetchSemanticsNode().config[SemanticsActions.OnClick].action!!
    runOnUiThread { click() }
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitFor(m: SemanticsMatcher) = waitUntilAtLeastOneExists(m, 20_000)

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String) = waitFor(hasText(text, substring = true))
