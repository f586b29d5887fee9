/*
 * Puts the view-all-assets button into an animated-visibility scope. Its label follows the shared
 * temporary-visibility state, and its click flips that state.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

internal class ViewAllAssetsContent(
    private val areAssetsShownTemporarily: MutableState<Boolean>,
    private val currentContext: Context,
    private val viewModel: PayTransactionHistoryViewModel
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Reading the state value here makes the button recompose when the action flips it. Each
        // composition builds a new action around the same MutableState.
        ViewAllAssetsButton(
            areAssetsShownTemporarily = areAssetsShownTemporarily.value,
            onClick = ToggleAssetsVisibilityAction(
                currentContext = currentContext,
                viewModel = viewModel,
                areAssetsShownTemporarily = areAssetsShownTemporarily
            )
        )
    }
}
