/*
 * Adds five read-only properties to Res, one per resource kind, each returning a lazily created
 * map from resource name to resource. Every map starts empty on first access, and no code in this
 * file adds entries to any of them.
 */
package prinevex.generated.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

/**
 * Private to this file, so only code here can reach the mutable map; lazy builds it once on the
 * first read, synchronized by default.
 */
private val allDrawableResourcesDelegate: Lazy<MutableMap<String, DrawableResource>> = lazy {
    mutableMapOf<String, DrawableResource>()
}

/**
 * Exposes the MutableMap through the read-only Map type; the Res receiver is never read, hence the
 * suppression.
 */
@ExperimentalResourceApi
@Suppress("UnusedReceiverParameter")
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate.value

/**
 * Same lazy, empty-on-creation pattern as the drawable map.
 */
private val allStringResourcesDelegate: Lazy<MutableMap<String, StringResource>> = lazy {
    mutableMapOf<String, StringResource>()
}

@ExperimentalResourceApi
@Suppress("UnusedReceiverParameter")
public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate.value

private val allStringArrayResourcesDelegate: Lazy<MutableMap<String, StringArrayResource>> = lazy {
    mutableMapOf<String, StringArrayResource>()
}

@ExperimentalResourceApi
@Suppress("UnusedReceiverParameter")
public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate.value

private val allPluralStringResourcesDelegate: Lazy<MutableMap<String, PluralStringResource>> = lazy {
    mutableMapOf<String, PluralStringResource>()
}

@ExperimentalResourceApi
@Suppress("UnusedReceiverParameter")
public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate.value

/**
 * Same pattern again, keyed by font resource name.
 */
private val allFontResourcesDelegate: Lazy<MutableMap<String, FontResource>> = lazy {
    mutableMapOf<String, FontResource>()
}

@ExperimentalResourceApi
@Suppress("UnusedReceiverParameter")
public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate.value
