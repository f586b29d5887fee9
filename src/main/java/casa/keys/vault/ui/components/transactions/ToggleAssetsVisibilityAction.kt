/*
 * Toggles whether assets are hidden for the current device group, then flips the local
 * temporary-visibility flag.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context

import androidx.compose.runtime.MutableState

import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.util.toggleViewHideAssetsCompose
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

internal class ToggleAssetsVisibilityAction(
    private val currentContext: Context,
    private val viewModel: PayTransactionHistoryViewModel,
    private val areAssetsShownTemporarily: MutableState<Boolean>
) : () -> Unit {
    /**
     * The context must resolve to a ReduxBaseActivity, or the cast throws. With no loaded device
     * group, orEmpty passes an empty id.
     */
    override fun invoke() {
        (currentContext.getActivity() as ReduxBaseActivity).let { activity ->
            activity.toggleViewHideAssetsCompose(
                deviceGroupId = viewModel.deviceGroupState.value?.deviceGroup?.id.orEmpty()
            )
        }
        // Runs after the activity call, so a failing cast leaves the flag unchanged.
        areAssetsShownTemporarily.value = !areAssetsShownTemporarily.value
    }
}
