/*
 * Builds the desktop window and its root layout, with a navigation rail of four tabs beside a
 * NavHost, the player bar below, and overlays stacked above. Esc is caught in the window's preview
 * key handler before any child sees it, then routed through handleEsc. Tab clicks go through
 * openTab, so each tab keeps its own saved back stack. The rail highlights the item whose route
 * equals the current destination's route.
 */
package com.beans.music.desktop

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.savedstate.read
import coil3.ImageLoader
import coil3.compose.setSingletonImageLoaderFactory
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import com.beans.music.R
import com.beans.music.core.Http
import com.beans.music.core.ToastCenter
import com.beans.music.ui.*
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * The list order is the rail's top-to-bottom order, and each route must also be registered in
 * appRoutes.
 */
private val navItems = listOf(
    NavItem("discover", "发现", Icons.Default.Explore),
    NavItem("search", "搜索", Icons.Default.Search),
    NavItem("library", "音乐库", Icons.Default.LibraryMusic),
    NavItem("profile", "我的", Icons.Default.Person),
)

/** 主窗口：导航栏 + 页面 + 迷你播放条，其上是播放页、轻提示和启动画面。 */
@Composable
fun ApplicationScope.MainWindow(onCloseRequest: () -> Unit, visible: Boolean = true) {
    // The window starts at 1280×820 dp; the show-request callback below un-minimizes through this
    // same state object.
    val state = rememberWindowState(size = DpSize(1280.dp, 820.dp))
    // Returns true only for an Esc key-down, so that event is consumed and handleEsc runs once per
    // press; key-up and every other key pass through to the content.
    Window(onCloseRequest, state, visible, title = "托子音乐", icon = painterResource(R.drawable.app_logo),
        onPreviewKeyEvent = { e ->
            (e.key == Key.Escape && e.type == KeyEventType.KeyDown).also { if (it) handleEsc(DebugShot.navRef) }
        }) {
        val dark = isAppInDarkTheme()
        // Keyed on dark, so the window chrome is reapplied whenever the app theme flips between
        // light and dark.
        LaunchedEffect(dark) { WindowChrome.apply(window, dark) }
        LaunchedEffect(Unit) {
            // Installed once per window composition; clears minimization through the window state,
            // then makes the window visible, raises it and asks for focus.
            DesktopSystem.onShowRequest = {
                state.isMinimized = false
                window.isVisible = true
                window.toFront()
                window.requestFocus()
            }
            // capture runs in its own child coroutine, so it does not wait for tour; tour gets a
            // lambda so navRef is read when needed, not now.
            launch { DebugShot.capture(window) }
            DebugShot.tour(window) { DebugShot.navRef }
        }
        // Coil's singleton image loader fetches through the shared Http.client, so image requests
        // use the same OkHttp client as the rest of the app.
        setSingletonImageLoaderFactory { ctx ->
            ImageLoader.Builder(ctx).components { add(OkHttpNetworkFetcherFactory(callFactory = { Http.client })) }.build()
        }
        BeansTheme { MainContent() }
    }
}

/** The window's content; its text and icons take the theme's on-background colour. */
@Composable
internal fun MainContent(nav: NavHostController = rememberNavController()) {
    DebugShot.Driver(nav)
    // Starts true and is flipped once by Splash's callback; remember keeps it false across later
    // recompositions.
    var splash by remember { mutableStateOf(true) }
    // Box draws children in declaration order, so the overlay, toasts and splash declared after
    // the Column sit above the rail, pages and player bar.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) { Box {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.weight(1f)) {
                // Read as state so the rail recomposes on each navigation. On songs/{key}, account
                // or login pages the route matches no tab, and before the first entry it is null,
                // so no item is highlighted.
                val route = nav.currentBackStackEntryAsState().value?.destination?.route
                NavigationRail {
                    navItems.forEach { item ->
                        NavigationRailItem(route == item.route, { openTab(nav, item.route) },
                            { Icon(item.icon, item.label) }, label = { Text(item.label) })
                    }
                }
                NavHost(nav, "discover", Modifier.weight(1f)) { appRoutes(nav) }
            }
            PlayerBar(nav)
        }
        PlayerOverlayHost()
        Toasts(Modifier.align(Alignment.BottomCenter).padding(bottom = 96.dp))
        if (splash) Splash { splash = false }
    } }
}

/** 各页面的路由表。 */
internal fun NavGraphBuilder.appRoutes(nav: NavHostController) {
    composable("discover") { DiscoverScreen(nav) }
    composable("search") { SearchScreen(nav) }
    composable("library") { LibraryScreen(nav) }
    composable("profile") { ProfileScreen(nav) }
    // The key is parsed as Int; a missing or non-numeric key falls back to 0, so songs/abc opens
    // SongListScreen with 0.
    composable("songs/{key}") { e -> SongListScreen(nav, e.arguments?.read { getStringOrNull("key") }?.toIntOrNull() ?: 0) }
    composable("vip") { VipScreen(nav) }
    composable("login/qq") { QQLoginScreen(nav) }
    composable("login/netease") { NetEaseLoginScreen(nav) }
    composable("account") { AccountScreen(nav) }
}

/**
 * Pops back to the start destination while saving the popped stack, avoids stacking a second copy
 * of the target, and restores the target's saved stack, so each tab comes back as it was left.
 */
private fun openTab(nav: NavHostController, route: String) = nav.navigate(route) {
    popUpTo(nav.graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

/** Esc：先交给最新登记且启用的 [DesktopBack] 处理器，否则关播放页，再否则退回上一页。 */
internal fun handleEsc(nav: NavHostController?) {
    if (DesktopBack.handle()) return
    // Runs only when no DesktopBack handler consumed the press; with a null nav, only the overlay
    // can be closed.
    if (PlayerOverlay.open.value) PlayerOverlay.open.value = false else nav?.popBackStack()
}

/** [ToastCenter] 的消息逐条显示 2.2 秒（长提示 4.5 秒），新消息顶替旧的。 */
@Composable
private fun Toasts(modifier: Modifier) {
    var msg by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) {
        // collectLatest cancels the older message's delay when a new one arrives, so its null
        // reset never runs. For example, a long toast at 0 s followed by a short one at 1 s keeps
        // the second text visible until 3.2 s.
        ToastCenter.toasts.collectLatest { (text, long) -> msg = text; delay(if (long) 4500 else 2200); msg = null }
    }
    msg?.let {
        Surface(modifier, shape = MaterialTheme.shapes.extraLarge, color = MaterialTheme.colorScheme.inverseSurface) {
            Text(it, Modifier.padding(horizontal = 20.dp, vertical = 10.dp), color = MaterialTheme.colorScheme.inverseOnSurface)
        }
    }
}
