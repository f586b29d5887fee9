/*
 * Composes the vault tab. It shows a full-size lazy list of keysets spaced 40dp apart. When the
 * account is expired or expiring, an account button is also pinned to the bottom centre and drawn
 * over the list. The boxScope must belong to the Box this body is composed in, because the bottom
 * alignment is taken from it.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlinx.coroutines.CoroutineScope

internal class VaultTabBody(
    private val scrollState: LazyListState,
    private val viewModel: VaultTabViewModel,
    private val boxScope: BoxScope,
    private val mainActivity: MainActivity,
    private val scope: CoroutineScope,
    private val navController: NavController
) {
    @Composable
    operator fun invoke() {
        LazyColumn(
            Modifier.fillMaxSize(),
            state = scrollState,
            verticalArrangement = Arrangement.spacedBy(40.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            content = VaultListContent(viewModel, mainActivity, scope, scrollState, navController)
        )

        // Reading these state values here makes this body recompose when either flag changes. With
        // neither flag set, no button is shown.
        if (viewModel.shouldShowExpiredCTA.value || viewModel.shouldShowExpiringCTA.value) {
            val boxModifier = with(boxScope) { Modifier.align(Alignment.BottomCenter) }
            Column(modifier = boxModifier) {
                // Expired takes priority over expiring: if both flags are true, only the expired
                // button appears.
                if (viewModel.shouldShowExpiredCTA.value) {
                    AccountExpiredButton()
                } else {
                    AccountExpiringButton()
                }
                // The 30dp spacer lifts the button off the bottom edge of the box.
                Spacer(modifier = Modifier.height(30.dp))
            }
        }
    }
}
