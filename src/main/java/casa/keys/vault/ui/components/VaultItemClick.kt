/*
 * A click handler for one keyset row. It looks up the row's model by index when the click happens,
 * then either hands the group to the activity's CTA handling or scrolls to the row and opens its
 * history.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class VaultItemClick(
    private val viewModel: VaultTabViewModel,
    private val index: Int,
    private val mainActivity: MainActivity,
    private val scope: CoroutineScope,
    private val scrollState: LazyListState,
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        val model = viewModel.activeDeviceGroups[index]
        // Rows that show a CTA, and groups whose status is Empty, go to the activity instead of
        // the history screen.
        if (model.shouldShowCTA || model.deviceGroupState.status == DeviceGroupStatus.UnRestricted.Incomplete.Empty) {
            mainActivity.handleVaultCTATap(model.deviceGroupState)
        } else {
            // Scrolling suspends, so it is launched on the supplied scope rather than run inline.
            scope.launch {
                ScrollAndNavigate(scrollState, index, model, navController).invoke()
            }
        }
    }
}
