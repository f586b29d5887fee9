/*
 * A suspending action that first animates the list to a keyset's row and then opens that keyset's
 * transaction history. It has to run inside a coroutine, and navigation starts only after the
 * scroll animation has finished.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController
import casa.keys.vault.ui.navigation.routes.DefaultRoute
import casa.keys.vault.viewmodel.DeviceGroupUIModel

internal class ScrollAndNavigate(
    private val scrollState: LazyListState,
    private val index: Int,
    private val model: DeviceGroupUIModel,
    private val navController: NavController
) {
    suspend operator fun invoke() {
        scrollState.animateScrollToItem(index)
        val walletGroup = model.walletGroup
        // Team-signing groups go to their wallet group's history. A team-signing group without a
        // wallet group falls back to the device-group history.
        if (model.isTeamSigning && walletGroup != null) {
            navController.navigate(DefaultRoute.TeamSigningTransactionHistory.constructRoute(walletGroup.id))
        } else {
            navController.navigate(DefaultRoute.VaultTransactionHistory.constructRoute(model.deviceGroupState.deviceGroup.id))
        }
    }
}
