/*
 * Resolves an integer resource id to a Painter through the desktop resource lookup.
 */
package androidx.compose.ui.res

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.painter.Painter

import com.beans.music.desktop.DesktopResources

@Composable
fun painterResource(id: Int): Painter = DesktopResources.painter(id)
