/*
 * Builds a Font from a resource id, weight and style through desktop resources.
 */
package androidx.compose.ui.text.font

import com.beans.music.desktop.DesktopResources

fun Font(resId: Int, weight: FontWeight = FontWeight.Normal, style: FontStyle = FontStyle.Normal): Font {
    return DesktopResources.font(resId, weight, style)
}
