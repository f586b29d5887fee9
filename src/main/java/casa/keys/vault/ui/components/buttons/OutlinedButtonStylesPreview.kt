/*
 * Renders the outlined button styles in a column, first on the default background and then inside
 * a nested column painted with the theme's backgroundVariant color, so each style can be compared
 * on both surfaces. Every onClick is an empty lambda, so tapping changes nothing.
 */
package casa.keys.vault.ui.components.buttons

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import casa.keys.vault.ui.theme.casaColors

@Composable
fun OutlinedButtonStylesPreview() = Column(
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
) {
    CasaOutlinedButton(text = "OUTLINED BUTTON", enabled = true, onClick = {})
    GreyBorderCasaOutlinedButton(text = "OUTLINED BUTTON", onClick = {})
    // The background modifier covers only this inner column's area, so only the three buttons
    // below sit on the variant color.
    Column(
        modifier = Modifier
            .background(MaterialTheme.casaColors.backgroundVariant),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        CasaOutlinedButton(text = "OUTLINED BUTTON", enabled = true, onClick = {})
        GreyBorderCasaOutlinedButton(text = "OUTLINED BUTTON", onClick = {})
        // This style is shown only on the variant background.
        OnBackgroundOutlinedButton(text = "OUTLINED BUTTON", enabled = true, onClick = {})
    }
}
