/*
 * Two click actions that open the main activity's security review drawer. The first reads the view
 * model's device group when invoked. The second uses the group it was given at construction and
 * calls the one-argument form.
 */
package casa.keys.vault.ui.components.transactions

import casa.keys.vault.activity.MainActivity
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.transactions.PayTransactionHistoryViewModel

internal class ShowSecurityReviewDrawerAction(private val activity: MainActivity, private val viewModel: PayTransactionHistoryViewModel) : () -> Unit {
    override fun invoke() {
        // This is null when no state or group is loaded, and the null is passed on as is.
        val deviceGroup = viewModel.deviceGroupState.value?.deviceGroup
        activity.showSecurityReviewDrawer(
            deviceGroup,
            true
        )
    }
}

/**
 * The keyset's security review, from the Vault tab's transaction history.
 */
internal class SecurityReviewAction(
    private val mainActivity: MainActivity,
    private val selectedDeviceGroup: DeviceGroupUIModel
) : () -> Unit {
    override fun invoke() {
        // Uses the group captured at construction, not the current view-model state.
        mainActivity.showSecurityReviewDrawer(selectedDeviceGroup.deviceGroupState.deviceGroup)
    }
}
