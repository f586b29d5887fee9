/*
 * Builds the vault list's lazy content: one item per active device group, each drawn by
 * VaultItemContent, followed by one trailing item that reserves space. LazyColumn receives it as
 * its content lambda, so it runs inside the list's LazyListScope. The item count is read from the
 * view model each time the content is built.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.ui.components.buttons.CasaButtons
import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlinx.coroutines.CoroutineScope

internal class VaultListContent(
    private val viewModel: VaultTabViewModel,
    private val mainActivity: MainActivity,
    private val scope: CoroutineScope,
    private val scrollState: LazyListState,
    private val navController: NavController
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // Items are identified only by position, so each index shows whatever group sits at that
        // index in activeDeviceGroups. An empty list produces only the trailing item.
        lazyListScope.items(viewModel.activeDeviceGroups.size) { index ->
            VaultItemContent(viewModel, mainActivity, scope, scrollState, navController).invoke(this, index)
        }
        // Invisible button that only reserves space at the end of the list, so the last keyset
        // stays clear of the account button laid over the bottom of the list.
        lazyListScope.item {
            // An alpha of zero hides the button but keeps its measured size, and the 20dp bottom
            // padding adds to the reserved height.
            Box(
                modifier = Modifier.wrapContentHeight().alpha( 0.0f ).padding( 0.dp, 0.dp, 0.dp, 20.dp ),
                contentAlignment = Alignment.TopStart
            ) {
                // The click lambda is empty, so a tap on the hidden button does nothing.
                CasaButtons.LargeSolidWhite("") {}
            }
        }
    }
}
