/*
 * Exposes the Bitcoin pay-card click as a suspending function value that runs a
 * PayBitcoinCardClick in a new coroutine of the constructor scope.
 */
package casa.keys.vault.ui.components

import androidx.navigation.NavController
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.viewmodel.PayViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PayBitcoinLaunch(
    private val scope: CoroutineScope,
    private val navController: NavController,
    private val mainActivity: MainActivity,
    private val deviceGroupState: DeviceGroupState,
    private val payViewModel: PayViewModel,
) : suspend (CoroutineScope) -> Unit {
    // The calling scope is ignored; the click is handled in a new coroutine of [scope].
    override suspend fun invoke(callerScope: CoroutineScope) {
        // launch returns at once, so invoke finishes before the click is handled, and the work is
        // cancelled along with scope.
        scope.launch {
            // Each call builds a fresh click handler, so the testnet flag is read when this
            // coroutine runs, not when invoke was called.
            PayBitcoinCardClick(navController, mainActivity, deviceGroupState, payViewModel).onClick()
        }
    }
}
