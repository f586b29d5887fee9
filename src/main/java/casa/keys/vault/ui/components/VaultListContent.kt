package casa.keys.vault.ui.components

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.navigation.NavController
import casa.keys.vault.ui.components.transactions.`ComposableSingletons$TransactionListKt`
import casa.keys.vault.activity.MainActivity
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
        // Adds one lazy item per active device group, in list order. The same index later drives
        // scrolling, so item positions must match activeDeviceGroups.
        lazyListScope.items(viewModel.activeDeviceGroups.size) { index ->
            VaultItemContent(viewModel, mainActivity, scope, scrollState, navController).invoke(this, index)
        }
        // Trailing invisible item that keeps the last keyset clear of the account button laid over
        // the bottom of the list
        lazyListScope.item(content = `ComposableSingletons$TransactionListKt`.lambda_1)
    }
}
