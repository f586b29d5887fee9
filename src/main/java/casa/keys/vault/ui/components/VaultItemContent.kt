/*
 * A composable body for one keyset row in the vault list. It draws an optional expired pill, then
 * a 32dp gap, then the keyset container. The container's click is wired to a VaultItemClick for
 * the same index, so the row that is drawn and the row that is clicked both resolve through
 * activeDeviceGroups.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.model.DeviceGroupType
import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlinx.coroutines.CoroutineScope

internal class VaultItemContent(
    private val viewModel: VaultTabViewModel,
    private val mainActivity: MainActivity,
    private val scope: CoroutineScope,
    private val scrollState: LazyListState,
    private val navController: NavController
) {
    @Composable
    operator fun invoke(lazyScope: LazyItemScope, index: Int) {
        // The expired pill appears only when the expired CTA flag is set and this group's type is
        // BTC_THREE_OF_FIVE. Other group types get no pill.
        if (viewModel.shouldShowExpiredCTA.value && viewModel.activeDeviceGroups[index].deviceGroupState.deviceGroup.type == DeviceGroupType.BTC_THREE_OF_FIVE) {
            AccountExpiredPill()
        }
        Spacer(modifier = Modifier.height(32.dp))
        // Status is hidden while any keyset container is selected, even if the model asks for it.
        // A new click handler is built on every composition.
        KeysetContainer(viewModel.activeDeviceGroups[index], shouldShowStatus = viewModel.activeDeviceGroups[index].shouldShowStatus && !viewModel.isKeysetContainerSelected.value, onClick = VaultItemClick(viewModel, index, mainActivity, scope, scrollState, navController))
    }
}
