/*
 * Builds pill-shaped Material buttons with fixed color schemes and text styling. Each public
 * variant either chooses a ButtonColors from the theme or adds a size modifier, then passes
 * everything to the private CasaSolidButton. That shared function fixes the shape and text style
 * so all variants look alike apart from color and size. The preview function draws three surface
 * buttons inside CasaTheme.
 */
package casa.keys.vault.ui.components.buttons

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.ButtonColors
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import casa.keys.vault.ui.theme.CasaTheme
import casa.keys.vault.ui.theme.Grey02

// MARK: - Solid buttons

@Composable
fun CasaSolidSurfaceButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {

    // Only the background changes when disabled: it becomes Grey02, while the content keeps the
    // onSurface color it has when enabled.
    val colors = ButtonDefaults.buttonColors(
        backgroundColor = MaterialTheme.colors.surface,
        contentColor = MaterialTheme.colors.onSurface,
        disabledBackgroundColor = Grey02,
        disabledContentColor = MaterialTheme.colors.onSurface
    )

    CasaSolidButton(
        text = text,
        colors = colors,
        modifier = modifier,
        enabled = enabled,
        onClick = onClick
    )
}

@Composable
fun CasaSolidSecondaryButton(
    text: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // No disabledBackgroundColor is given, so the disabled background falls back to the
    // ButtonDefaults default.
    val colors = ButtonDefaults.buttonColors(
        backgroundColor = MaterialTheme.colors.secondary,
        contentColor = MaterialTheme.colors.onSecondary,
        disabledContentColor = MaterialTheme.colors.onSecondary
    )

    CasaSolidButton(
        text = text,
        colors = colors,
        modifier = modifier,
        enabled = enabled,
        onClick = onClick
    )
}

@Composable
fun CasaSolidButtonLarge(
    text: String,
    colors: ButtonColors,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {
    // The fixed height and 90% width are chained after the caller's modifier. For example, in a
    // 400dp-wide parent the button is 360dp wide and 56dp tall.
    CasaSolidButton(
        text = text,
        colors = colors,
        modifier = modifier
            .height(56.dp)
            .fillMaxWidth(0.90f),
        enabled = enabled,
        onClick = onClick
    )
}

@Composable
private fun CasaSolidButton(
    text: String,
    colors: ButtonColors,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit
) {

    // The 50 is a percentage of the shorter side, so a 56dp-tall button gets 28dp corner radii and
    // fully rounded ends.
    val shape = RoundedCornerShape(50)

    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        shape = shape,
        colors = colors
    ) {
        // The text size and letter spacing are fixed here, so callers can change only the string,
        // colors and modifier.
        Text(
            text = text,
            fontSize = 14.sp,
            letterSpacing = 1.75.sp
        )
    }

}

/**
 * Renders three surface-colored buttons with empty click handlers to show the enabled and disabled
 * looks.
 */
@Composable
fun CasaAlternateButtonPreview() {
    CasaTheme {
        Surface (
            color = MaterialTheme.colors.background
        ) {

            // fillMaxSize followed by wrapContentSize centers the column within the available
            // space.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .wrapContentSize()
            ) {

                CasaSolidSurfaceButton(
                    text = "Primary",
                    modifier = Modifier.fillMaxWidth(0.90f)
                ) {

                }

                Spacer(modifier = Modifier.height(8.dp))

                CasaSolidSurfaceButton(
                    text = "Secondary",
                    modifier = Modifier.fillMaxWidth(0.90f)
                ) {

                }

                Spacer(modifier = Modifier.height(8.dp))

                // Passing enabled = false shows the Grey02 disabled background.
                CasaSolidSurfaceButton(
                    text = "Disabled",
                    modifier = Modifier.fillMaxWidth(0.90f),
                    enabled = false
                ) {

                }
            }
        }
    }
}
