/*
 * Exposes the Ethereum pay-card click as a plain no-argument callback that starts a
 * PayEthereumCardClick in a new coroutine of the held scope.
 */
package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.viewmodel.PayViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PayEthereumLaunch(
    private val scope: CoroutineScope,
    private val navController: NavController,
    private val mainActivity: MainActivity,
    private val deviceGroupState: DeviceGroupState,
    private val payViewModel: PayViewModel,
) : () -> Unit {

    override fun invoke() {
        // invoke returns before the click is handled, and if scope is already cancelled the
        // launched body does not run.
        scope.launch {
            PayEthereumCardClick(navController, mainActivity, deviceGroupState, payViewModel).onClick()
        }
    }
}
