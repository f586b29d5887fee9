package unnamed

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.controller.ConciergeView
import casa.keys.vault.controller.HelpView
import casa.keys.vault.model.User
import casa.keys.vault.ui.components.BuyTabContent
import casa.keys.vault.ui.components.SilverUpsellVaultTabContent
import casa.keys.vault.util.appState
import casa.keys.vault.viewmodel.BuyBitcoinViewModel

/**
 * Shown on the Vault tab to Silver members whose keyset has no team signing.
 */
@Composable
fun NoVaultAccessScreen() {
	SilverUpsellVaultTabContent()
}

internal val lambda2: @Composable (NavBackStackEntry) -> Unit = {}

/**
 * The Buy tab.
 */
@Composable
fun BuyBitcoinScreen() {
	BuyTabContent(viewModel<BuyBitcoinViewModel>())
}

/**
 * The Help tab. Throws ClassCastException unless hosted in MainActivity. The factory runs once and
 * update is empty, so the tier is read only when the view is first created.
 */
@Composable
fun HelpScreen() {
	val activity =
		LocalContext.current as MainActivity

	AndroidView(
		factory = { context ->
			appState
				?.user
				?.tier
				.let {
					// Diamond members get the concierge view, everyone else the plain help view
					if(it == User.Tier.Diamond) {
						ConciergeView(
							activity,
							activity
						)
					}
					else {
						// A null app state, user or tier also lands here, because plain let
						// receives the null.
						HelpView(activity, activity)
					}
				}
		},
		modifier = Modifier.fillMaxSize(),
		update = {
		}
	)
}
