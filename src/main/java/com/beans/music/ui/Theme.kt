/*
 * Builds the app's Material 3 theme from two observed settings, the dark-mode choice and the
 * gold-brand flag. These settings pick one of four color schemes: default or gold, each in dark
 * and light. Shapes and a typography with a few adjusted styles are shared by every scheme.
 * BeansTheme applies the chosen scheme, while brandGradient and onBrandGradient read the same two
 * inputs, so gradient colors and the ink drawn on them stay in step with the active scheme. Each
 * setting is read with collectAsState, so changing it recomposes every caller, and these helpers
 * can only be called from inside a composition.
 */
package com.beans.music.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Primary accent (#F2384A); white text on it. */
val BeansAccent = Color(0xFFF2384A)
// The accent at 20% alpha, for soft highlights.
val BeansAccentSoft = Color(0x33F2384A)
/**
 * Default-brand dark scheme. Any color role not named here keeps the darkColorScheme default.
 */
private val darkColors = darkColorScheme(
    primary = BeansAccent,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFF3A1A20),
    onPrimaryContainer = Color(0xFFFFD9DC),
    secondary = Color(0xFFFF8A5B),        // coral secondary
    secondaryContainer = Color(0xFF2A2A33),
    onSecondaryContainer = Color(0xFFEDEDF2),
    background = Color(0xFF0A0A0D),
    onBackground = Color(0xFFF3F3F6),
    surface = Color(0xFF0A0A0D),
    onSurface = Color(0xFFF3F3F6),
    surfaceVariant = Color(0xFF1E1E25),
    onSurfaceVariant = Color(0xFF9C9CA8),
    outline = Color(0xFF3A3A44),
    outlineVariant = Color(0xFF2A2A33),
    surfaceContainer = Color(0xFF17171D),
    surfaceContainerHigh = Color(0xFF1F1F27),
    surfaceContainerHighest = Color(0xFF292932),
    surfaceContainerLow = Color(0xFF141419),
    surfaceContainerLowest = Color(0xFF0E0E12),
)

/**
 * Default-brand light scheme. It does not set onBackground or onSurface, so those two roles come
 * from the lightColorScheme defaults.
 */
private val lightColors = lightColorScheme(
    primary = BeansAccent,
    onPrimary = Color(0xFFFFFFFF),    // white text on the accent
    primaryContainer = Color(0xFFFFE1E4),
    onPrimaryContainer = Color(0xFF5C0A14),
    secondary = Color(0xFFE5643A),
    secondaryContainer = Color(0xFFEDEDF2),
    onSecondaryContainer = Color(0xFF1C1C22),
    background = Color(0xFFF4F4F7),     // light cool wash
    surface = Color(0xFFF4F4F7),
    surfaceVariant = Color(0xFFE9E9EF),     // light gray fill
    onSurfaceVariant = Color(0xFF6E6E7A),
    outline = Color(0xFFD0D0D8),
    outlineVariant = Color(0xFFE3E3EA),
    surfaceContainer = Color.White,
    surfaceContainerHigh = Color(0xFFF0F0F4),
    surfaceContainerHighest = Color(0xFFE6E6EC),
    surfaceContainerLow = Color(0xFFFAFAFC),
    surfaceContainerLowest = Color.White,
)

// ── Alternate "gold" brand, selected by BrandSettings.gold.
val GoldLight = Color(0xFFE3C06F)
// Deep burnished gold used as primary on light surfaces.
val BrandGoldDeep = Color(0xFF8C6414)
// Brand gradient stops: GoldStops in dark theme, DeepGoldStops in light theme.
val GoldStops = listOf(
    Color(0xFFB98A30),
    Color(0xFFF3E2A6),
    Color(0xFFD4A64A),
    Color(0xFFF7EAB8),
)
/**
 * Both gold lists hold four stops, while the default brand's gradient in brandGradient has two, so
 * anything drawing the gradient must accept either length.
 */
val DeepGoldStops = listOf(
    Color(0xFF7A5512),
    Color(0xFFC99A3C),
    Color(0xFF8A6418),
    Color(0xFFB0842C),
)
// Dark ink drawn on the gold gradient.
val OnGold = Color(0xFF1D1406)

/**
 * Gold dark scheme. Its primary is GoldLight with OnGold as onPrimary, which matches
 * onBrandGradient returning OnGold in gold dark mode.
 */
private val goldDarkColors = darkColorScheme(
    primary = GoldLight,
    onPrimary = OnGold,
    primaryContainer = Color(0xFF3A2E14),
    onPrimaryContainer = Color(0xFFF3E2A6),
    secondary = Color(0xFFD4A64A),
    secondaryContainer = Color(0xFF2A2430),
    onSecondaryContainer = Color(0xFFF1ECF3),
    background = Color(0xFF0D0B10),
    onBackground = Color(0xFFF4F1F5),
    surface = Color(0xFF0D0B10),
    onSurface = Color(0xFFF4F1F5),
    surfaceVariant = Color(0xFF221E26),
    onSurfaceVariant = Color(0xFFA39CA8),
    outline = Color(0xFF3B3541),
    outlineVariant = Color(0xFF2A2530),
    surfaceContainer = Color(0xFF17141B),
    surfaceContainerHigh = Color(0xFF201B25),
    surfaceContainerHighest = Color(0xFF2A242F),
    surfaceContainerLow = Color(0xFF151219),
    surfaceContainerLowest = Color(0xFF100E13),
)

/**
 * Gold light scheme. Its primary is BrandGoldDeep with white onPrimary, consistent with
 * onBrandGradient returning white whenever the app is not dark.
 */
private val goldLightColors = lightColorScheme(
    primary = BrandGoldDeep,
    onPrimary = Color(0xFFFFFFFF),
    primaryContainer = Color(0xFFF3E6C4),
    onPrimaryContainer = Color(0xFF3A2A08),
    secondary = Color(0xFFB08A3C),
    secondaryContainer = Color(0xFFEFE7D8),
    onSecondaryContainer = Color(0xFF2A2214),
    background = Color(0xFFF6F2EA),
    onBackground = Color(0xFF1D1A16),
    surface = Color(0xFFF6F2EA),
    onSurface = Color(0xFF1D1A16),
    surfaceVariant = Color(0xFFECE5D8),
    onSurfaceVariant = Color(0xFF756D60),
    outline = Color(0xFFD6CDBE),
    outlineVariant = Color(0xFFE6DED0),
    surfaceContainer = Color(0xFFFFFDF8),
    surfaceContainerHigh = Color(0xFFF0EADF),
    surfaceContainerHighest = Color(0xFFE7DFD1),
    surfaceContainerLow = Color(0xFFFBF8F1),
    surfaceContainerLowest = Color(0xFFFFFDF8),
)

/**
 * Starts from the default Material Typography. run exposes its styles so that copy overrides only
 * five of them, and withFamily is then applied to the result.
 */
private val beansTypography = Typography().run {
    // labelSmall is built from a fresh TextStyle instead of copying the default, so any field not
    // given here, such as line height or letter spacing, is left unspecified for that style.
    copy(
        headlineMedium = headlineMedium.copy(fontSize = 30.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.sp),
        titleLarge = titleLarge.copy(fontSize = 20.sp, fontWeight = FontWeight.Bold),
        titleMedium = titleMedium.copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = bodyLarge.copy(fontSize = 15.sp),
        labelSmall = TextStyle(fontSize = 11.sp, fontWeight = FontWeight.Medium),
    )
}.withFamily(platformFontFamily)

// Corner radii for each shape size.
private val beansShapes = Shapes(
    extraSmall = RoundedCornerShape(6.dp),
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(14.dp),
    large = RoundedCornerShape(20.dp),
    extraLarge = RoundedCornerShape(28.dp),
)

/**
 * Subscribes to the gold flag, so flipping it recomposes BeansTheme and the gradient helpers and
 * switches the brand without restarting the screen.
 */
@Composable
fun isGoldBrand(): Boolean = BrandSettings.gold.collectAsState().value

/** The brand gradient as plain color stops, matched to the active brand
 *  and theme (gold stops in the gold brand, accent stops otherwise). */
@Composable
fun brandGradient(): List<Color> = if (isGoldBrand())
    (if (isAppInDarkTheme()) GoldStops else DeepGoldStops)
else listOf(BeansAccent, Color(0xFFE5243B))

/** What to draw ON the brand gradient (Text/Icon): dark ink only in gold
 *  dark mode; white everywhere else. */
@Composable
fun onBrandGradient(): Color =
    if (isGoldBrand() && isAppInDarkTheme()) OnGold else Color.White

/** Lyric font-size multiplier from LyricSettings, observed so that
 *  changes apply on recomposition. */
@Composable
fun lyricScale(): Float = LyricSettings.size.collectAsState().value.scale

/**
 * Maps the stored mode to a boolean. Only SYSTEM defers to the device setting; the other two modes
 * fix the answer.
 */
@Composable
fun isAppInDarkTheme(): Boolean = when (ThemeSettings.mode.collectAsState().value) {
    // isSystemInDarkTheme reads the current configuration, so a device-level switch also
    // recomposes callers while the mode is SYSTEM.
    ThemeMode.SYSTEM -> isSystemInDarkTheme()
    ThemeMode.LIGHT -> false
    ThemeMode.DARK -> true
}

/**
 * Chooses one of four schemes. For example, gold on with dark off resolves to goldLightColors, and
 * gold off with dark on resolves to darkColors.
 */
@Composable
fun BeansTheme(content: @Composable () -> Unit) {
    // The dark flag is resolved once and reused by both branches of the scheme choice.
    val dark = isAppInDarkTheme()
    val cs = if (isGoldBrand()) (if (dark) goldDarkColors else goldLightColors)
             else (if (dark) darkColors else lightColors)
    // Shapes and typography are the same for every scheme; only the colors depend on brand and
    // mode.
    MaterialTheme(colorScheme = cs, shapes = beansShapes, typography = beansTypography, content = content)
}

/**
 * Returns the receiver unchanged when no family is given, so the default font family stays in use.
 */
private fun Typography.withFamily(f: FontFamily?): Typography {
    if (f == null) return this
    // Sets the family on each of the fifteen styles listed while keeping their sizes and weights.
    // Because the overrides in beansTypography run first, those customized styles receive the
    // family too.
    return copy(
        displayLarge = displayLarge.copy(fontFamily = f), displayMedium = displayMedium.copy(fontFamily = f),
        displaySmall = displaySmall.copy(fontFamily = f), headlineLarge = headlineLarge.copy(fontFamily = f),
        headlineMedium = headlineMedium.copy(fontFamily = f), headlineSmall = headlineSmall.copy(fontFamily = f),
        titleLarge = titleLarge.copy(fontFamily = f), titleMedium = titleMedium.copy(fontFamily = f),
        titleSmall = titleSmall.copy(fontFamily = f), bodyLarge = bodyLarge.copy(fontFamily = f),
        bodyMedium = bodyMedium.copy(fontFamily = f), bodySmall = bodySmall.copy(fontFamily = f),
        labelLarge = labelLarge.copy(fontFamily = f), labelMedium = labelMedium.copy(fontFamily = f),
        labelSmall = labelSmall.copy(fontFamily = f),
    )
}
