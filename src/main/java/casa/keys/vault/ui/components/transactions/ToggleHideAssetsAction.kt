/*
 * Hide-assets toggle that resolves the activity behind the context and calls
 * toggleViewHideAssetsCompose with the device group id from the view model.
 */
package casa.keys.vault.ui.components.transactions

import android.content.Context
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.util.toggleViewHideAssetsCompose
import casa.keys.vault.viewmodel.transactions.VaultTransactionHistoryViewModel

internal class ToggleHideAssetsAction(
    private val currentContext: Context,
    private val viewModel: VaultTransactionHistoryViewModel
) : () -> Unit {
    override fun invoke() {
        (currentContext.getActivity() as ReduxBaseActivity).toggleViewHideAssetsCompose(
            viewModel.deviceGroupState?.deviceGroup?.id ?: ""
        )
    }
}
