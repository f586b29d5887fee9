/*
 * Draws pill-shaped outlined buttons on top of Material's OutlinedButton, choosing border, content
 * and fill colors from the enabled flag and an optional single-color override. CasaOutlinedButton
 * does all the drawing. The two wrappers below it only pass fixed theme colors into it. The
 * preview stacks several variants so they can be compared side by side.
 */
package casa.keys.vault.ui.components.buttons

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ContentAlpha
import androidx.compose.material.Icon
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import casa.keys.vault.R
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.ui.theme.Grey03
import casa.keys.vault.ui.theme.Grey05

/**
 * The fontSize argument is passed to Text separately from textStyle, and an explicit fontSize
 * takes precedence over the size inside the style. The label always uses textColor, so the
 * disabled state does not dim it.
 */
@Composable
fun CasaOutlinedButton(
  text: String,
  modifier: Modifier = Modifier,
  borderWidth: Dp = 2.dp,
  fontSize: TextUnit = 14.sp,
  textStyle: TextStyle = MaterialTheme.typography.button,
  showChevron: Boolean = false,
  enabled: Boolean = true,
  enabledBorderColor: Color = MaterialTheme.colors.onSurface,
  buttonColor: Color? = null,
  textColor: Color = MaterialTheme.colors.onSurface,
  enabledBackgroundColor: Color = MaterialTheme.colors.surface,
  onClick: () -> Unit
) {
  // contentColor sets both the border stroke and the button's content color. When disabled, both
  // fall back to onSurface at disabled alpha, whatever border color was requested.
  var contentColor =
    if (enabled) enabledBorderColor else MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
  var backgroundColor =
    if (enabled) enabledBackgroundColor else Grey05.copy(alpha = 0.45f)

  // override colors if [buttonColor] is defined
  if (buttonColor != null) {
    contentColor = if (enabled) buttonColor else MaterialTheme.colors.onSurface.copy(alpha = ContentAlpha.disabled)
    backgroundColor = if (enabled) buttonColor else Grey05.copy(alpha = 0.45f)
  }

  // Only the background and content colors are supplied here, so the disabled content color is the
  // library default.
  val colors =
    ButtonDefaults.outlinedButtonColors(
      backgroundColor = backgroundColor,
      contentColor = contentColor
    )

  // The 50 is a percentage of the smaller side. With the fixed 56dp height, each end gets a 28dp
  // radius, which gives a full pill shape.
  val shape = RoundedCornerShape(50)
  // A borderWidth of 0.dp removes the visible outline. The last-but-one preview variant shows
  // this.
  val stroke = BorderStroke(borderWidth, contentColor)

  OutlinedButton(
    onClick = onClick,
    modifier = modifier.height(56.dp),
    enabled = enabled,
    shape = shape,
    border = stroke,
    colors = colors
  ) {
    Text(
      text = text,
      color = textColor,
      fontSize = fontSize,
      letterSpacing = 1.75.sp,
      style = textStyle
    )
    // The chevron sits 8dp after the label and is squeezed to half its width. Its tint always
    // comes from casaColors.onSurface, so neither enabled nor textColor changes it.
    if (showChevron) {
      Spacer(modifier = Modifier.width(8.dp))
      Icon(
        painter = painterResource(R.drawable.ic_chevron),
        contentDescription = "rightChevronIcon",
        modifier = Modifier
            .height(16.dp)
            .align(Alignment.CenterVertically)
            .scale(scaleX = .5f, scaleY = 1f),
        tint = MaterialTheme.casaColors.onSurface
      )
    }
  }
}

/**
 * Changes only the enabled border color, to Grey03. The fill, the label color and the disabled
 * appearance keep CasaOutlinedButton's defaults.
 */
@Composable
fun GreyBorderCasaOutlinedButton(
  text: String,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: () -> Unit
) {
  CasaOutlinedButton(
    text = text,
    modifier = modifier,
    enabledBorderColor = Grey03,
    enabled = enabled,
    onClick = onClick
  )
}

/**
 * Uses onBackground for both the label and the border over a backgroundVariant fill, for buttons
 * placed on the screen background rather than on a surface.
 */
@Composable
fun OnBackgroundOutlinedButton(
  text: String,
  fontSize: TextUnit = 14.sp,
  modifier: Modifier = Modifier,
  enabled: Boolean = true,
  onClick: () -> Unit
) {
  CasaOutlinedButton(
    text = text,
    modifier = modifier,
    fontSize = fontSize,
    textColor = MaterialTheme.casaColors.onBackground,
    enabledBackgroundColor = MaterialTheme.casaColors.backgroundVariant,
    enabledBorderColor = MaterialTheme.casaColors.onBackground,
    enabled = enabled,
    onClick = onClick
  )
}

/**
 * Shows each variant at a fixed width, separated by 20dp spacers. It includes the primary fill
 * with two border colors, with and without the chevron, plus both wrappers.
 */
@Preview
@Composable
fun CasaOutlinedButtonPreview() {
  MaterialTheme {
    Column(modifier = Modifier.background(color = MaterialTheme.colors.background)) {
      CasaOutlinedButton(
        text = "Send",
        modifier = Modifier.width(308.dp),
        enabledBackgroundColor = MaterialTheme.casaColors.primary,
        enabledBorderColor = MaterialTheme.casaColors.primary,
        textColor = Color.White,
        onClick = {}
      )
      Spacer(modifier = Modifier.height(20.dp))
      CasaOutlinedButton(
        text = "Send",
        modifier = Modifier.width(308.dp),
        enabledBackgroundColor = MaterialTheme.casaColors.primary,
        enabledBorderColor = MaterialTheme.casaColors.onError,
        textColor = Color.White,
        onClick = {}
      )
      Spacer(modifier = Modifier.height(20.dp))
      CasaOutlinedButton(
        text = "Send",
        modifier = Modifier.width(308.dp),
        enabledBackgroundColor = MaterialTheme.casaColors.primary,
        enabledBorderColor = MaterialTheme.casaColors.primary,
        textColor = Color.White,
        showChevron = true,
        onClick = {}
      )
      Spacer(modifier = Modifier.height(20.dp))
      CasaOutlinedButton(
        text = "Send",
        modifier = Modifier.width(308.dp),
        enabledBackgroundColor = MaterialTheme.casaColors.primary,
        enabledBorderColor = MaterialTheme.casaColors.onError,
        textColor = Color.White,
        showChevron = true,
        onClick = {}
      )
      Spacer(modifier = Modifier.height(20.dp))
      GreyBorderCasaOutlinedButton(
        text = "Stop Sharing",
        modifier = Modifier.width(240.dp),
        onClick = {}
      )
      Spacer(modifier = Modifier.height(20.dp))
      // With a zero border width, the onError border color never shows; the button appears as a
      // solid onError pill with primary-colored text.
      CasaOutlinedButton(
        text = "Send",
        modifier = Modifier.width(308.dp),
        borderWidth = 0.dp,
        enabledBackgroundColor = MaterialTheme.casaColors.onError,
        enabledBorderColor = MaterialTheme.casaColors.onError,
        textColor = MaterialTheme.casaColors.primary,
        onClick = {}
      )
      Spacer(modifier = Modifier.height(20.dp))
      OnBackgroundOutlinedButton(
        text = "Send",
        modifier = Modifier.width(308.dp),
        onClick = {}
      )
    }
  }
}
