/*
 * Lays out one wizard screen in Compose: a back bar on top, the caller's content in a padded
 * scrolling column, and a button stack at the bottom. Taps on back, continue and the optional
 * secondary button go straight to the caller's lambdas. The only state kept here is the scroll
 * position.
 */
package casa.keys.vault.ui.components.wizards

import androidx.annotation.StringRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.buttons.CasaSolidSurfaceButton
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.casaColors

@Composable
fun BackNavWizard(
    modifier: Modifier = Modifier,
    @StringRes continueButtonRes: Int,
    onBackPressed: () -> Unit,
    onContinuePressed: () -> Unit,
    @StringRes secondaryButtonRes: Int? = null,
    onSecondaryButtonPressed: (() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)
) {
    // The caller's modifier is chained after the full-size and background modifiers, so padding
    // passed in insets the content inside the coloured background rather than shrinking it.
    Column(
        modifier = Modifier
            .fillMaxHeight()
            .fillMaxWidth()
            .background(MaterialTheme.casaColors.backgroundVariant)
            .then(modifier),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Back navigation bar
        BackNavigationBar(
            modifier = Modifier.padding(8.dp)
        ) {
            onBackPressed()
        }

        // Content
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(modifier = Modifier.height(20.dp))
            // Invoking with this gives the caller's content ColumnScope modifiers such as align,
            // below a fixed 20dp top gap.
            content.invoke(this)
        }

        // Bottom buttons
        Spacer(Modifier.weight(1.0f))

        // The weighted spacer above takes whatever height the bar and content leave, which keeps
        // this stack at the bottom when the content is short.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The secondary button shows only when both label and handler are given, so passing
            // just one of them shows no button and no 12dp gap.
            if (secondaryButtonRes != null && onSecondaryButtonPressed != null) {
                OnBackgroundOutlinedButton(
                    text = stringResource(id = secondaryButtonRes),
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    onClick = onSecondaryButtonPressed
                )

                Spacer(modifier = Modifier.height(12.dp))
            }

            // The continue button is always shown, at the same full width and 56dp height as the
            // secondary button.
            CasaSolidSurfaceButton(
                text = stringResource(id = continueButtonRes),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                onClick = onContinuePressed
            )
            Spacer(modifier = Modifier.height(22.dp))
        }
    }
}
