package casa.keys.vault.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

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
