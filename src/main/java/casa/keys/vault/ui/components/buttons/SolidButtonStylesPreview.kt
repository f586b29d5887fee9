/*
 * Stacks two solid button styles from the top-start of a single column filled with the theme's
 * backgroundVariant color, and every onClick handler is empty.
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
fun SolidButtonStylesPreview() = Column(
    modifier = Modifier
        .background(MaterialTheme.casaColors.backgroundVariant),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
) {
    // Both buttons get the same label and enabled state, so any visible difference comes from each
    // composable's own styling.
    CasaSolidSurfaceButton(text = "ALTERNATE BUTTON", enabled = true, onClick = {})
    CasaSolidSecondaryButton(text = "ALTERNATE BUTTON", enabled = true, onClick = {})
}
