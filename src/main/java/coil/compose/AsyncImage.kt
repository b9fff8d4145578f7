/*
 * Keeps the older image-loading call signature but draws through the coil3 AsyncImage composable,
 * passing the display options through unchanged.
 */
package coil.compose

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.layout.ContentScale

import coil.request.ImageRequest


@Composable
fun AsyncImage(
    model: Any?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    alignment: Alignment = Alignment.Center,
    contentScale: ContentScale = ContentScale.Fit,
    alpha: Float = 1f,
    colorFilter: ColorFilter? = null,
) {
    // Unwrap legacy requests so only their data reaches the coil3 loader
    val data = if (model is ImageRequest) model.data else model
    // Any other model, null included, goes to coil3 as given, and each display option is forwarded
    // by name.
    coil3.compose.AsyncImage(
        data,
        contentDescription = contentDescription,
        contentScale = contentScale,
        alpha = alpha,
        alignment = alignment,
        colorFilter = colorFilter,
        modifier = modifier,
    )
}
