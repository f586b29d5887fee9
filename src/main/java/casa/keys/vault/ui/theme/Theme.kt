package casa.keys.vault.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Typography
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

/**
 * The app's typeface. Its font files are not among the app's resources, so the platform
 * sans-serif family stands in for them.
 */
val MaisonNeue: FontFamily = FontFamily.SansSerif

/**
 * h1 is the bold style (CasaBoldText), h4 the numeric one (CasaNumericText); callers set the sizes.
 */
val casaTypography = Typography(
    defaultFontFamily = MaisonNeue,
    h1 = TextStyle(fontWeight = FontWeight.Bold),
    h4 = TextStyle(fontFeatureSettings = "tnum"),
)

/** body1 with tabular figures, so amounts keep their width as digits change. */
fun Typography.numericBody1(): TextStyle = body1.copy(fontFeatureSettings = "tnum")

/** The bold style painted with the iridescent horizontal gradient. */
fun Typography.unicornGradient(): TextStyle = h1.copy(brush = horizontalUnicornGradientBrush)

/** The numeric style painted with the iridescent horizontal gradient. */
fun Typography.unicornGradientNumeric(): TextStyle = numericBody1().copy(brush = horizontalUnicornGradientBrush)

// CompositionLocal pattern to create top-level Composable allocated colors.
private val LocalColors = staticCompositionLocalOf { LightColorPalette }

/**
 * A Composable property to delegate [CasaColorPalette]
 */
val MaterialTheme.casaColors: CasaColorPalette
    /**
     * Outside a CasaTheme this falls back to LightColorPalette, the staticCompositionLocalOf
     * default.
     */
    @Composable get() = LocalColors.current

/**
 * Top level theme which wraps everything in an app.
 */
@Composable
fun CasaTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    val colors = if (darkTheme) DarkColorPalette else LightColorPalette
    // Providing colors around MaterialTheme keeps casaColors and MaterialTheme.colors on one
    // palette; a static local recomposes all content when it changes.
    CompositionLocalProvider(
        LocalColors provides colors
    ) {
        MaterialTheme(
            colors = colors.material,
            typography = casaTypography,
            content = content
        )
    }
}
