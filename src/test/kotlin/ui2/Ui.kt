package ui2

import androidx.compose.runtime.Composable
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import com.beans.music.desktop.appRoutes
import com.beans.music.ui.BeansTheme
import kotlinx.coroutines.Dispatchers
import testutil.TestStub

/**
 * A UI test whose effects run on the UI thread, as in the window (the test's own scheduler would
 * run them on the test thread, where navigation refuses to move its entries).
 */
@OptIn(ExperimentalTestApi::class)
fun ui(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(effectContext = Dispatchers.Main, block = block)

/** [content] in the app's theme, against the stand-in. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.show(content: @Composable () -> Unit) {
    TestStub.server
    setContent { BeansTheme(content) }
}

/** The window's routes from [start]; returns the navigator. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.routes(start: String): NavHostController {
    lateinit var nav: NavHostController
    show { nav = rememberNavController(); NavHost(nav, start) { appRoutes(nav) } }
    waitForIdle()
    return nav
}

/** Clicks on the UI thread, where the window delivers clicks. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.press(m: SemanticsMatcher) {
    waitUntilAtLeastOneExists(m, 20_000)
    val node = onAllNodes(m).onFirst().fetchSemanticsNode()
    runOnUiThread { node.config[SemanticsActions.OnClick].action!!() }
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.press(text: String, vararg also: String) =
    press(also.fold(hasText(text) and hasClickAction()) { m, t -> m and hasText(t) })

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.pressIcon(description: String) = press(hasContentDescription(description) and hasClickAction())

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.sees(text: String) = waitUntilAtLeastOneExists(hasText(text, substring = true), 20_000)

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.until(condition: () -> Boolean) {
    waitUntil(timeoutMillis = 20_000, condition = condition)
    waitForIdle()
}

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.type(label: String, text: String) = onNode(hasText(label) and hasSetTextAction()).performTextInput(text)

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrollTo(text: String) = onNode(hasScrollAction()).performScrollToNode(hasText(text, substring = true))
