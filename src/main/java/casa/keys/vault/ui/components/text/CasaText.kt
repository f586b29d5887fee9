/*
 * Wraps Material Text in five composables, each taking one typography style from the current
 * MaterialTheme and letting callers override parts of it. Each passes its text and modifier
 * through unchanged and always sets color and font size, which default to the theme's onBackground
 * color and 16.sp. Because these are set, they replace the style's own values, while parameters
 * left Unspecified or null fall back to the chosen style.
 */
package casa.keys.vault.ui.components.text

import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import casa.keys.vault.ui.theme.unicornGradient
import casa.keys.vault.ui.theme.unicornGradientNumeric

@Composable
fun CasaUnicornGradientNumericText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    color: Color = MaterialTheme.colors.onBackground,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // The style comes from the unicornGradientNumeric typography extension, but the explicit color
    // and fontSize override it. An Unspecified lineHeight keeps the style's own line height.
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        lineHeight = lineHeight,
        style = MaterialTheme.typography.unicornGradientNumeric()
    )
}

@Composable
fun CasaNumericText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    color: Color = MaterialTheme.colors.onBackground
) {
    // This variant has no lineHeight parameter, so line spacing always comes from h4.
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        style = MaterialTheme.typography.h4
    )
}

@Composable
fun CasaBodyText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    textAlign: TextAlign? = null,
    color: Color = MaterialTheme.colors.onBackground,
    lineHeight: TextUnit = TextUnit.Unspecified
) {
    // A null textAlign leaves alignment to the body1 style.
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        textAlign = textAlign,
        lineHeight = lineHeight,
        style = MaterialTheme.typography.body1
    )
}

@Composable
fun CasaUnicornGradientBoldText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    color: Color = MaterialTheme.colors.onBackground,
    lineHeight: TextUnit = TextUnit.Unspecified,
    textAlign: TextAlign? = null
) {
    // Follows the same override rules as the numeric gradient variant, but uses the
    // unicornGradient style and also accepts an alignment.
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        textAlign = textAlign,
        lineHeight = lineHeight,
        style = MaterialTheme.typography.unicornGradient()
    )
}

@Composable
fun CasaBoldText(
    text: String,
    modifier: Modifier = Modifier,
    fontSize: TextUnit = 16.sp,
    textAlign: TextAlign? = null,
    maxLines: Int = Int.MAX_VALUE,
    color: Color = MaterialTheme.colors.onBackground,
    lineHeight: TextUnit = TextUnit.Unspecified,
    letterSpacing: TextUnit = TextUnit.Unspecified
) {
    // maxLines defaults to Int.MAX_VALUE, so text wraps without a line limit unless the caller
    // sets one. h1 supplies the other traits, while fontSize, 16.sp by default, replaces the size
    // h1 sets.
    androidx.compose.material.Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = fontSize,
        letterSpacing = letterSpacing,
        textAlign = textAlign,
        lineHeight = lineHeight,
        maxLines = maxLines,
        style = MaterialTheme.typography.h1
    )
}
