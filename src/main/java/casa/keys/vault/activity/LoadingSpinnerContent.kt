/*
 * Draws the loading spinner centred in the caller's Box.
 */
package casa.keys.vault.activity

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import casa.keys.vault.ui.components.util.CasaLoadingSpinner

@Composable
internal fun LoadingSpinnerContent(boxScope: BoxScope) {
    CasaLoadingSpinner(
        with(boxScope) {
            // align exists only inside BoxScope, hence the passed scope.
            Modifier.align(Alignment.Center)
        }
    )
}
