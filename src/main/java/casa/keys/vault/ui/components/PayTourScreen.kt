/*
 * Draws one step of the pay tour. The carousel index picks the caption, using one of two
 * index-to-string tables chosen by whether the user is new; an index a table does not cover gives
 * an empty string. The image area shows a sample keyset button only on the last step, and only
 * when the view model also asks for the vault explainer. Every other step shows a sample pay card.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.ExperimentalAnimationApi
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Name
import casa.keys.vault.R
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.ui.components.custom.PayCard
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.WalletBalanceUIModel
import casa.keys.vault.viewmodel.tour.PayTourViewModel

@ExperimentalAnimationApi
@Composable
fun PayTourScreen(
    viewModel: PayTourViewModel
) {

    // The index sets only the caption; the image choice depends on isLastStep instead.
    val carouselIndex = viewModel.carouselIndex.value

    casa.keys.vault.ui.components.tour.TourScreen(
        viewModel = viewModel,
        text =
            stringResource(
                id = stringResForCarouselIndex(
                    index = carouselIndex,
                    isNewUser = viewModel.isNewUser
                )
            ),
        imageContent = {

            if (viewModel.isLastStep() && viewModel.shouldShowVaultExplainer()) {

                // Only the coin and fiat amounts come from the view model's current payBalance;
                // the other arguments are literals.
                val walletUI = WalletBalanceUIModel(
                    false,
                    viewModel.payBalance.value.coinBalance,
                    viewModel.payBalance.value.fiatBalance,
                    R.string.hide_assets_totals
                )

                // The keyset is built entirely from literals, with KeyRotation status and no keys.
                // Status and CTA display are off, and the click lambda below is empty, so the
                // button is only shown.
                val deviceGroupUIModel = DeviceGroupUIModel(
                    titleRes = R.string.vault_keyset_container_btc_vault_title,
                    balance = walletUI,
                    shouldShowStatus = false,
                    numKeysForStatus = 1,
                    shouldShowCTA = false,
                    deviceGroupState = DeviceGroupState(
                        status = DeviceGroupStatus.UnRestricted.Incomplete.KeyRotation,
                        name = Name.ExplicitName("Name"),
                        deviceGroup = DeviceGroup(
                            "id",
                            "Key Shield",
                            3,
                            listOf(),
                            "",
                            "",
                            "",
                        ),
                        keys = listOf(),
                    )
                )

                casa.keys.vault.ui.components.KeysetButton(
                    model = deviceGroupUIModel,
                ) {}

            } else {

                // Uses hard-coded zero amounts, an OK status and a click handler that does
                // nothing.
                PayCard(
                    topAmountFiat = "$0",
                    amountCoin = "0 BTC",
                    keyStatus = DeviceGroupStatus.UnRestricted.OK,
                    numberOfKeys = 1,
                    dgId = "",
                    onClickTop = {}
                )
            }
        }
    )
}

/**
 * Gets a PayTourViewModel through viewModel(), which needs a ViewModelStoreOwner in the
 * composition.
 */
@ExperimentalAnimationApi
@Composable
fun FreeUserTourScreenPreview() = PayTourScreen(viewModel = viewModel())

/**
 * Returns a string resource id. For example, a new user at index 2 gets
 * free_new_user_tour_carousel_three, while a current user at index 2 gets empty_string.
 */
private fun stringResForCarouselIndex(index: Int, isNewUser: Boolean): Int {
    return if (isNewUser) {
        stringResForCarouselIndexNewUser(index)
    } else {
        stringResForCarouselIndexCurrentUser(index)
    }
}

/**
 * Current users have captions only for indexes 0 and 1. Any other index, negatives included, maps
 * to empty_string.
 */
private fun stringResForCarouselIndexCurrentUser(index: Int) = when (index) {
    0 -> R.string.free_user_tour_carousel_one
    1 -> R.string.free_user_tour_carousel_two
    else -> R.string.empty_string
}

/**
 * New users have captions for indexes 0 through 2.
 */
private fun stringResForCarouselIndexNewUser(index: Int) = when (index) {
    0 -> R.string.free_new_user_tour_carousel_one
    1 -> R.string.free_new_user_tour_carousel_two
    2 -> R.string.free_new_user_tour_carousel_three
    else -> R.string.empty_string
}
