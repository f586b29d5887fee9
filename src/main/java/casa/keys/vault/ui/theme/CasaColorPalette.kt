package casa.keys.vault.ui.theme

import androidx.compose.material.Colors
import androidx.compose.ui.graphics.Color

/**
 * Class to define a multi-level color palette.
 *
 * [CasaColorPalette] is based off of the Material Light/DarkColors and adds additional
 * color attributes that are not covered in Material.
 */
data class CasaColorPalette(
    val material: Colors,
    val bottomNavigationIcon: Color
) {
    /**
     * These getters read from material, so they follow whichever Colors the palette was built
     * with.
     */
    val primary get() = material.primary
    val primaryVariant get() = material.primaryVariant
    val secondary get() = material.secondary
    val secondaryVariant get() = material.secondaryVariant
    val background get() = material.background
    val surface get() = material.surface
    val error get() = material.error
    val onPrimary get() = material.onPrimary
    val onSecondary get() = material.onSecondary
    val onBackground get() = material.onBackground
    /**
     * Stored constant, unlike the getters around it: every palette gets Grey02 whatever material
     * holds.
     */
    val onBackgroundSecondaryText = Grey02
    val onSurface get() = material.onSurface
    val onError get() = material.onError
    val isLight get() = material.isLight

    // Icon colors
    val onTapIconSelected = LightPurple01

    // Ad hoc named colors
    val lightGreyBackground1 = Grey07
    /**
     * Only material and bottomNavigationIcon take part in equals, hashCode, copy and toString;
     * these body values are the same in every instance.
     */
    val pinkRedError = Red02
    val yellowWarning = Yellow04
    val primaryDividerColor = Grey08
    val yellowBadge = Yellow05
    val tealBadge = Teal02
    val backgroundVariant = RichBlack

    // Named gradients
    val purpleToBlackGradient = listOf(
        LightPurple02, Purple01, DarkPurple01, DarkPurple02, RichBlack
    )

    // Named grouped colors
    val textHighlightColor = LightPurple01
    val buttonBackground1 = LightPurple01
    val pillBackground1 = Teal01
    val bottomSheetBackground = Grey09
    val greyOnBackground = Grey11
    val greyPrimaryText = Grey10
    val richBlackBackground = RichBlack
}
