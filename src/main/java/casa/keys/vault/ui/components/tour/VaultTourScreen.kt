/*
 * Renders the vault tour carousel from the view model's carousel index, new-user flag and tier.
 * The caption is chosen first by new versus returning user, then by slide index and whether the
 * tier is Gold. For new users past the first slide, the image area shows a tier-specific drawable.
 * Otherwise it shows a keyset container with the vault balance and, for returning users, a
 * tier-dependent transition animation.
 */
package casa.keys.vault.ui.components.tour

import androidx.annotation.DrawableRes
import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Name
import casa.keys.vault.R
import casa.keys.vault.model.User
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.ui.components.KeysetContainer
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.WalletBalanceUIModel
import casa.keys.vault.viewmodel.tour.VaultTourViewModel

@ExperimentalAnimationApi
@Composable
fun VaultTourScreen(viewModel: VaultTourViewModel) {
    // Caption and image both read carouselIndex.value, so a change of index updates the text and
    // the graphic in the same recomposition.
    TourScreen(
        viewModel = viewModel,
        text = stringResource(
            id = stringResForCarouselIndex(
                viewModel.carouselIndex.value,
                viewModel.isNewUser,
                viewModel.userTier
            )
        ),
        imageContent = {
            AppTourFadeAnimatedContent(
                viewModel.isNewUser && viewModel.carouselIndex.value > 0
            ) { showGraphic ->
                if (showGraphic) {
                    // The graphic branch needs both conditions passed above, so a new user on
                    // index 0 and a returning user on every index get the keyset container
                    // instead.
                    VaultNewUserGraphic(tier = viewModel.userTier, index = viewModel.carouselIndex.value)
                } else {
                    // assetsHidden is fixed to false, so the coin and fiat balances from the view
                    // model are always shown.
                    val vaultBalance = WalletBalanceUIModel(
                        assetsHidden = false,
                        coinBalance = viewModel.vaultBalance.value.coinBalance,
                        fiatBalance = viewModel.vaultBalance.value.fiatBalance,
                        hiddenAssetsRes = R.string.hide_assets_totals
                    )

                    // The container is built for display only: the status shows only for returning
                    // users, the key count is fixed at 1, the call to action is hidden and the
                    // click does nothing. Its state pairs an OK status, a literal name and an
                    // empty key list with the view model's device group.
                    KeysetContainer(
                        model = DeviceGroupUIModel(
                            titleRes = R.string.vault_keyset_container_btc_vault_title,
                            balance = vaultBalance,
                            shouldShowStatus = !viewModel.isNewUser,
                            numKeysForStatus = 1,
                            shouldShowCTA = false,
                            deviceGroupState = DeviceGroupState(
                                status = DeviceGroupStatus.UnRestricted.OK,
                                name = Name.ExplicitName("Name"),
                                deviceGroup = viewModel.deviceGroup.value,
                                keys = listOf()
                            )
                        ),
                        shouldShowStatus = !viewModel.isNewUser,
                        customLottie = when {
                            // Returning Gold users get the 3-point transition, and returning
                            // Platinum or Diamond users get the 5-point one. New users and any
                            // other tier get null.
                            !viewModel.isNewUser && viewModel.userTier == User.Tier.Gold -> R.raw.vault_btc_3_point_transition
                            !viewModel.isNewUser && (viewModel.userTier == User.Tier.Platinum || viewModel.userTier == User.Tier.Diamond) -> R.raw.vault_btc_5_point_transition
                            else -> null
                        },
                        onClick = {}
                    )
                }
            }
        }
    )
}

/**
 * Picks between the new-user and the returning-user caption tables; both take the same index and
 * tier.
 */
private fun stringResForCarouselIndex(index: Int, newUser: Boolean, premiumTier: User.Tier) = when {
    newUser -> {
        stringResForCarouselIndexNewUser(index, premiumTier)
    }
    else -> {
        stringResForCarouselIndexCurrentUser(index, premiumTier)
    }
}

/**
 * Indices 0 to 2 give the Gold or non-Gold returning caption, and any other index gives the empty
 * string resource. For example, index 1 with Diamond gives
 * returning_premium_user_vault_tour_carousel_two.
 */
private fun stringResForCarouselIndexCurrentUser(index: Int, premiumTier: User.Tier) = when (index) {
    0 -> if (premiumTier == User.Tier.Gold) R.string.returning_gold_user_vault_tour_carousel_one else R.string.returning_premium_user_vault_tour_carousel_one
    1 -> if (premiumTier == User.Tier.Gold) R.string.returning_gold_user_vault_tour_carousel_two else R.string.returning_premium_user_vault_tour_carousel_two
    2 -> if (premiumTier == User.Tier.Gold) R.string.returning_gold_user_vault_tour_carousel_three else R.string.returning_premium_user_vault_tour_carousel_three
    else -> R.string.empty_string
}

/**
 * Same shape as the returning table, but Gold maps to the standard captions. For example, index 2
 * with Platinum gives premium_user_vault_tour_carousel_three.
 */
fun stringResForCarouselIndexNewUser(index: Int, tier: User.Tier) = when (index) {
    0 -> if (tier == User.Tier.Gold) R.string.standard_user_vault_tour_carousel_one else R.string.premium_user_vault_tour_carousel_one
    1 -> if (tier == User.Tier.Gold) R.string.standard_user_vault_tour_carousel_two else R.string.premium_user_vault_tour_carousel_two
    2 -> if (tier == User.Tier.Gold) R.string.standard_user_vault_tour_carousel_three else R.string.premium_user_vault_tour_carousel_three
    else -> R.string.empty_string
}

@DrawableRes
private fun drawableResForTier(tier: User.Tier, index: Int): Int {
    // Only indices 1 and 2 branch on tier, and every other index falls back to standard_tour_1.
    // The screen calls this only for indices above 0.
    return when (index) {
        1 -> {
            if (tier == User.Tier.Gold) {
                R.drawable.standard_tour_1
            } else {
                R.drawable.premium_tour_1
            }
        }
        2 -> {
            if (tier == User.Tier.Gold) {
                R.drawable.standard_tour_2
            } else {
                R.drawable.premium_tour_1
            }
        }
        else -> {
            R.drawable.standard_tour_1
        }
    }
}

@ExperimentalAnimationApi
@Composable
private fun VaultNewUserGraphic(tier: User.Tier, index: Int) {
    // The drawable is resolved from the value handed to the content lambda, not from the outer
    // index.
    AppTourFadeAnimatedContent(index) { modifiedIndex ->
        Image(
            painter = painterResource(id = drawableResForTier(tier = tier, index = modifiedIndex)),
            contentDescription = "tour graphic"
        )
    }
}

@OptIn(ExperimentalAnimationApi::class)
@Composable
private fun VaultTourPreview() {
    // viewModel() obtains the view model from the current ViewModelStoreOwner, so the preview
    // needs one that can construct VaultTourViewModel.
    VaultTourScreen(
        viewModel = viewModel()
    )
}
