/*
 * Puts the consolidate-UTXOs button, centered horizontally, into an animated-visibility scope.
 * Clicking it opens a support article in the browser through the context's activity.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

internal class ConsolidateUtxosContent(
    private val thisColumn: ColumnScope,
    private val currentContext: Context
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Modifier.align for columns is a ColumnScope extension, so the stored column scope is
        // needed to call it from this AnimatedVisibilityScope receiver.
        ConsolidateUtxosButton(
            modifier = with(thisColumn) { Modifier.align(alignment = Alignment.CenterHorizontally) },
            onClick = OpenSupportArticleAction(currentContext = currentContext)
        )
    }
}
