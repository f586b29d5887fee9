/*
 * Defines the app's ARGB color constants, turns two color lists into mirrored gradient brushes,
 * and wraps a Material dark color set into the Casa palette that CasaTheme provides. The light
 * names point to the same objects as the dark ones, so either theme choice gives identical colors.
 * getColor maps each keyset alert level to one of these colors.
 */
package casa.keys.vault.ui.theme

import androidx.compose.material.darkColors
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TileMode
import casa.keys.vault.redux.impl.composite.KeysetAlertState

// Colors
val RichBlack = Color(0xFF000000)

/**
 * This is the Material background and onPrimary color; the pure 0xFF000000 black is RichBlack.
 */
val Black = Color(0xFF15151C)
val Grey01 = Color(0xFF524F65)
val Grey02 = Color(0xFF95939F) // Secondary text (onBackground)
val Grey03 = Color(0xFFB0B4B7)
val Grey04 = Color(0xFFD7D8D9)
val Grey05 = Color(0xFFEBEFF3)
val Grey06 = Color(0xFFF7F9FA)
val Grey07 = Color(0xFF626262)
val Grey08 = Color(0xFFF4F4F4)
val Grey09 = Color(0xFFF1F4F7)
val Grey10 = Color(0xFF8D8E8E)
val Grey11 = Color(0xFFA7B0B9)

val White = Color(0xFFFFFFFF)
/**
 * The top byte is alpha, 25 and 34 of 255, so these are faint white overlays; White15 is the
 * Material secondary.
 */
val White10 = Color(0x19FFFFFF)
val White15 = Color(0x22FFFFFF)

val Periwinkle01 = Color(0xFF865EFC)
val Periwinkle02 = Color(0xFF6D4AF9)
val Periwinkle03 = Color(0xFF7E749F)

val LightPurple01 = Color(0xFFA29BFF)
val LightPurple02 = Color(0xFF958FFF)
val Purple01 = Color(0xFF533EC9)
val DarkPurple01 = Color(0xFF231E33)
val DarkPurple02 = Color(0xFF1C1B21)

val Yellow01 = Color(0xFFF7BD00)
val Yellow02 = Color(0xFFFFD343)
val Yellow03 = Color(0xFFFAD961)
val Yellow04 = Color(0xFFFFEA70)
val Yellow05 = Color(0xFFFFCF26)

val Red01 = Color(0xFFE6224B)
val Red02 = Color(0xFFF0649E)

val Orange01 = Color(0xFFF76B1C)

val Teal01 = Color(0xFF2DCCCD)
val Teal02 = Color(0xFF00D2CD)

val LightBlue01 = Color(0xFF3BCCFC)

// Same value as R.color.bottomnav_icon_tint; a Color is built from ARGB, not from a resource id.
val BottomNavIcon = Color(0xFF9E9E9E)

////// GRADIENTS

/**
 * Iridescent horizontal gradient
 */
val UnicornGradient01 = listOf(
    Color(0xFFFFFFFF),
    Color(0xFFDFFCFF),
    Color(0xFFDFD0FF),
    Color(0xFFFFD7F6),
    Color(0xFFFFD7F6)
)

/**
 * With default bounds the brush spans the full drawn width, placing the five colors at 0, 25, 50,
 * 75 and 100 percent; the last two are equal, so the final quarter is a flat band.
 */
val horizontalUnicornGradientBrush = Brush.horizontalGradient(
    UnicornGradient01,
    tileMode = TileMode.Mirror,
)

/**
 * Iridescent background gradient
 */
val PurpleBackgroundGradient = listOf(
    Color(0xFF413D6F),
    Color(0xFF222030),
    Color(0xFF100E1A),
    Color(0xFF0F0E12),
    Color(0xFF15151C)
)

/**
 * The last stop equals Black, the Material background, so the gradient ends on the screen's base
 * color.
 */
val verticalPurpleGradientBrush = Brush.verticalGradient(
    PurpleBackgroundGradient,
    tileMode = TileMode.Mirror
)

// Base material colors
private val MaterialDarkColors = darkColors(
    primary = LightPurple01,
    secondary = White15,
    secondaryVariant = White15,
    background = Black,
    surface = Color.White,
    error = Red02,
    onPrimary = Black,
    onSecondary = Color.White,
    onBackground = Color.White,
    onSurface = Black,
    onError = Color.White
)

// Casa colors
val DarkColorPalette = CasaColorPalette(
    material = MaterialDarkColors,
    bottomNavigationIcon = BottomNavIcon
)
/**
 * These are aliases, not copies: CasaTheme's darkTheme flag and the LocalColors default both
 * resolve to this same palette.
 */
val MaterialLightColors = MaterialDarkColors
val LightColorPalette = DarkColorPalette

/**
 * Returns the associated color
 */
fun getColor(alertState: KeysetAlertState): Color {
    // This when is an exhaustive expression over the enum, so adding a KeysetAlertState value
    // fails to compile until it is mapped here; NO_ALERT yields Transparent, so an indicator keeps
    // its space but draws nothing.
    return when (alertState) {
        KeysetAlertState.TEAM_SIGNING_PRIORITY -> Periwinkle01
        KeysetAlertState.HIGH_PRIORITY -> Red02
        KeysetAlertState.MEDIUM_PRIORITY -> Yellow04
        KeysetAlertState.LOW_PRIORITY -> Teal01
        KeysetAlertState.NO_ALERT -> Color.Transparent
    }
}
