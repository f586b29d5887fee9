/*
 * Wraps content in an Accompanist SwipeRefresh driven by the view model's refresh state,
 * forwarding pull gestures to its refresh handler.
 */
package casa.keys.vault.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import casa.keys.vault.viewmodel.SwipeRefreshViewModel
import com.google.accompanist.swiperefresh.SwipeRefresh

@Composable
fun CasaSwipeRefresh(
    viewModel: SwipeRefreshViewModel,
    content: @Composable () -> Unit
) {
    val refreshState = viewModel.refreshState
    // Keyed on viewModel, so the same callback instance survives recompositions until the view
    // model changes.
    val onRefresh = remember(viewModel){{
        viewModel.handleRefresh()
    }}
    SwipeRefresh(
        state = refreshState,
        onRefresh = onRefresh,
        content = content
    )
}
