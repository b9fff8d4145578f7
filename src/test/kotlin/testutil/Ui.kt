package testutil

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
import androidx.navigation.compose.rememberNavController
import com.beans.music.desktop.MainContent
import com.beans.music.ui.BeansTheme
import kotlinx.coroutines.Dispatchers

/**
 * A UI test whose effects run on the UI thread, as in the window (the test's own scheduler would
 * run them on the test thread, where navigation refuses to move its entries).
 */
@OptIn(ExperimentalTestApi::class)
fun ui(block: suspend ComposeUiTest.() -> Unit) = runComposeUiTest(effectContext = Dispatchers.Main, block = block)

/**
 * The window's own content (rail, pages, mini player, player overlay, toasts) in the app's theme,
 * against the stand-in, once the splash has gone; moved to [start] when given. Returns the navigator.
 */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.window(start: String? = null): NavHostController {
    TestStub.server
    lateinit var nav: NavHostController
    setContent { BeansTheme { nav = rememberNavController(); MainContent(nav) } }
    until { onAllNodes(hasText("Tuoz1 Music")).fetchSemanticsNodes().isEmpty() }
    if (start != null) runOnUiThread { nav.navigate(start) }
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

/** Scrolls the list that holds [text] (the window may show several) until it shows. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.scrollTo(text: String) {
    val lists = onAllNodes(hasScrollAction())
    val found = lists.fetchSemanticsNodes().indices.any { runCatching { lists[it].performScrollToNode(hasText(text, substring = true)) }.isSuccess }
    check(found) { "no list holds $text" }
}
