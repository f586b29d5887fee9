/*
 * Sends an Ethereum pay-card click to handlePayCardClick, passing the held navigation controller,
 * activity and device group, plus an asset chosen from the view model's testnet flag.
 */
package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.data.Ethereum
import casa.keys.vault.data.TestEthereum
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.viewmodel.PayViewModel

class PayEthereumCardClick(
    private val navController: NavController,
    private val mainActivity: MainActivity,
    private val deviceGroupState: DeviceGroupState,
    private val payViewModel: PayViewModel,
) {
    fun onClick() {
        handlePayCardClick(
            navController,
            mainActivity,
            deviceGroupState,
            if (payViewModel.isTestNet.value) {
                TestEthereum
            } else {
                Ethereum
            }
        )
    }

}
