/*
 * Shows a fixed circle drawable as a Material icon tinted with the given color; the content
 * description embeds the color's string form.
 */
package casa.keys.vault.ui.components.icons

import androidx.compose.material.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import casa.keys.vault.R

@Composable
fun AlertIcon(color: Color, modifier: Modifier = Modifier) {
    Icon(
        painterResource(R.drawable.ic_circle_green),
        "alert icon: $color",
        modifier,
        color,
    )
}
