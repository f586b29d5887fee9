package casa.keys.vault.ui.components.transactions

import casa.keys.vault.activity.MainActivity
import casa.keys.vault.viewmodel.DeviceGroupUIModel

private class ShowSecurityReviewDrawerAction(
    private val mainActivity: MainActivity,
    private val deviceGroupUIModel: DeviceGroupUIModel
) : () -> Unit {
    override fun invoke() {
        // The device group is read on click, so the latest state is shown.
        mainActivity.showSecurityReviewDrawer(deviceGroupUIModel.deviceGroupState.deviceGroup)
    }
}
