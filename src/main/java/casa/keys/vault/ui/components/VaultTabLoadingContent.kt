/*
 * Builds the vault tab body inside a caller's Box. It shows a swipe-to-refresh LazyColumn with a
 * heading, the portfolio value and the crypto assets, and can lay an ETH upsell pill over the
 * bottom. Most values come from VaultTabViewModel LiveData through observeAsState, so each item
 * recomposes when its data changes. Taps are handed to MainActivity (drawer, prime sheet) or to
 * the NavController. Dismissing the upsell clears the view model flag and dispatches a user
 * action.
 */
package casa.keys.vault.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.Icon
import androidx.compose.material.IconButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.livedata.observeAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.action.UserDidAction
import casa.keys.vault.ui.components.box.PillCtaButton
import casa.keys.vault.ui.components.util.safeNavigate
import casa.keys.vault.ui.navigation.NavigationRoute
import casa.keys.vault.viewmodel.VaultTabViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Vault tab content shown inside the loading dialog screen: the swipe-to-refresh list and,
 * while it has not been acknowledged, the ETH upsell pill at the bottom.
 */
@Composable
@Suppress("LongParameterList")
internal fun BoxScope.VaultTabLoadingContent(
    viewModel: VaultTabViewModel,
    scrollState: LazyListState,
    mainActivity: MainActivity,
    scope: CoroutineScope,
    navController: NavController
) {
    // CasaSwipeRefresh is given the view model itself as its swipeRefreshViewModel, and the list
    // below is its content.
    CasaSwipeRefresh(
        swipeRefreshViewModel = viewModel,
        content = {
            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                state = scrollState,
                contentPadding = PaddingValues(bottom = 48.dp),
            ) {
                item {
                    // Heading is called on mainActivity. The avatar button on the left opens the
                    // navigation drawer, and the prime button on the right opens the create-prime
                    // bottom sheet.
                    mainActivity.Heading(
                        R.string.NavigationDrawer_MyVault,
                        modifier = Modifier.padding(top = 68.dp),
                        leadingIcon = {
                            IconButton(
                                modifier = Modifier.size(20.dp),
                                onClick = {
                                    mainActivity.changedAppSecurityPermission {
                                        // The drawer opens only inside the callback passed to
                                        // changedAppSecurityPermission. Because open() suspends,
                                        // it is launched in the caller-supplied scope rather than
                                        // run during composition.
                                        scope.launch { mainActivity.drawerState.open() }
                                    }
                                }
                            ) {
                                // The initials are observed inside the button content, so Avatar
                                // receives null until the LiveData has a value.
                                val userAvatarInitials =
                                    viewModel.userAvatarInitials.observeAsState()
                                Avatar(avatarText = userAvatarInitials.value)
                            }
                        },
                        trailingIcon = {
                            IconButton(
                                modifier = Modifier.size(16.dp),
                                onClick = { mainActivity.showCreatePrimeBottomSheet() }
                            ) {
                                // Comparing to true treats a null value as not prime. In that case
                                // the button still takes clicks but draws no tag.
                                if (viewModel.isPrime.observeAsState().value == true) {
                                    Image(
                                        modifier = Modifier.height(16.dp),
                                        painter = painterResource(id = R.drawable.ic_prime_icon),
                                        contentDescription = "primeTag",
                                    )
                                }
                            }
                        },
                    )
                }
                item {
                    // The value is observed inside this item, so changes to it recompose this
                    // item.
                    val portfolioValueText =
                        viewModel.portfolioShowZeroBalance.observeAsState()
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                    ) {
                        PortfolioCompactPlaceholder(
                            modifier = Modifier.padding(top = 62.dp),
                            portfolioValue = portfolioValueText.value.let {
                                // Null or blank text, such as "" or "  ", is shown as "-". Any
                                // other string is passed through unchanged, so
                                // PortfolioCompactPlaceholder never receives null.
                                if (it.isNullOrBlank()) {
                                    "-"
                                } else {
                                    it
                                }
                            }
                        )
                    }
                }
                item {
                    // The asset list comes last, 48.dp below the portfolio value.
                    VaultTabCryptoAssets(viewModel, modifier = Modifier.padding(top = 48.dp))
                }
            }
        },
    )
    // shouldShowETHUpsell is read directly through .value, not through observeAsState like the
    // other view-model fields.
    if (viewModel.shouldShowETHUpsell.value) {
        // The pill is aligned to the bottom centre and raised 28.dp above the edge. A primary tap
        // navigates to the receive screen for "eth". A secondary tap hides the pill locally and
        // dispatches has_acknowledged_eth_upsell = true. Dispatcher.instance is nullable, so if
        // there is no dispatcher only the local flag changes.
        PillCtaButton(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = (-28).dp),
            onClick = { navController.safeNavigate(NavigationRoute.ReceiveCrypto("eth")) },
            onButtonSecondaryCtaClick = {
                viewModel.shouldShowETHUpsell.value = false
                Dispatcher.instance?.dispatch(UserDidAction("has_acknowledged_eth_upsell", true))
            },
            leadingContent = { modifier ->
                Icon(
                    modifier = modifier.alignByBaseline(),
                    painter = painterResource(R.drawable.ic_eth_token),
                    tint = androidx.compose.ui.graphics.Color.Unspecified,
                    contentDescription = "ethLogo"
                )
            },
            content = {
                Text(text = stringResource(id = R.string.eth_multichain_upsell_text))
            }
        )
    }
}
