/*
 * Composes the pay tab screen: a top bar, a pay card and, for a device group whose status is not
 * OK, a status pill, stacked in a scrolling column. One boolean transition drives the background
 * colour, the bar's alpha and the card's vertical offset together. The card's top click handler
 * receives transitionState along with bottomBarVisibility. When the card offset settles at its end
 * value, PayBitcoinLaunch is handed to LaunchedEffectSingle.
 */
package casa.keys.vault.ui.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColor
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateDp
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.updateTransition
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.R
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.data.Bitcoin
import casa.keys.vault.data.TestBitcoin
import casa.keys.vault.model.keysetLabelAndTierToTitleResSpecific
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.ui.components.custom.PayCard
import casa.keys.vault.ui.components.util.LaunchedEffectSingle
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.viewmodel.PayViewModel

import kotlinx.coroutines.CoroutineScope

@Composable
fun PayTabTransitionContent(
    mainActivity: MainActivity,
    payViewModel: PayViewModel,
    deviceGroupState: DeviceGroupState,
    scope: CoroutineScope,
    navController: NavController,
    bottomBarVisibility: MutableState<Boolean>
) {
    // remember keeps this state across recompositions, and starting at false means the first
    // composition shows the resting look with nothing animating.
    val transitionState = remember { MutableTransitionState(false) }
    // Every animated value below reads this one transition, so they all move in step: false is the
    // resting state and true the exit state.
    val transition = updateTransition(
        transitionState = transitionState,
        label = "pay tab exit transition"
    )
    // Toward true the background moves from background to backgroundVariant, timed by
    // BackgroundColorSpec.
    val backgroundColor by transition.animateColor(
        transitionSpec = { BackgroundColorSpec.invoke(this) },
        label = "pay tab color animation",
        targetValueByState = { if (it) MaterialTheme.casaColors.backgroundVariant else MaterialTheme.casaColors.background })
    // The top bar goes from opaque (1) to invisible (0) as the state heads to true.
    val topNavBarAlpha by transition.animateFloat(
        transitionSpec = { TopNavBarAlphaSpec.invoke(this) },
        label = "pay tab top nav alpha animation",
        targetValueByState = { if (it) 0f else 1f }
    )
    // The card slides 40dp up in the exit state; the check before the launch below compares
    // against this same -40dp, so the two values must change together.
    val cardOffsetY by transition.animateDp(
        transitionSpec = { PayCardOffsetYSpec.invoke(this) },
        label = "pay tab card offset animation",
        targetValueByState = { if (it) (-40).dp else 0.dp }
    )
    Column(
        modifier = Modifier
            .background(color = backgroundColor)
            .fillMaxWidth()
            .fillMaxHeight()
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        TopNavigationBar(
            modifier = Modifier.alpha(alpha = topNavBarAlpha),
            titleRes = R.string.pay_tab_title,
            leftAction = OpenSettingsDrawer(
                mainActivity
            ),
            leftBadgeColor = payViewModel.accountAlertColor.value
        )
        // Runs once the card has finished sliding up
        if (cardOffsetY == (-40).dp) {
            // The exact equality only holds once the offset animation has reached its target, so
            // this effect enters composition at the end of the slide and not during it.
            LaunchedEffectSingle(
                block = PayBitcoinLaunch(
                    scope,
                    navController,
                    mainActivity,
                    deviceGroupState,
                    payViewModel
                )
            )
        }
        // Offset does not change layout, so the card's 40dp upward slide moves it into this gap
        // without shifting the items below.
        Spacer(modifier = Modifier.height(40.dp))
        // Missing balances show as empty strings. The key status is fixed at OK and the key count
        // at 1, whatever deviceGroupState holds. The title uses TestBitcoin when isTestNet is set.
        PayCard(
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .offset(y = cardOffsetY),
            topAmountFiat = (payViewModel.btcBalance.value?.fiatBalance ?: ""),
            bottomAmountFiat = (payViewModel.ethBalance.value?.fiatBalance ?: ""),
            amountCoin = (payViewModel.btcBalance.value?.coinBalance ?: ""),
            keyStatus = DeviceGroupStatus.UnRestricted.OK,
            numberOfKeys = 1,
            dgId = deviceGroupState.deviceGroup.id,
            topTitleRes = keysetLabelAndTierToTitleResSpecific(
                deviceGroupState.deviceGroup.label,
                if (payViewModel.isTestNet.value) TestBitcoin else Bitcoin
            ),
            onClickBottom = PayEthereumLaunch(
                scope,
                navController,
                mainActivity,
                deviceGroupState,
                payViewModel
            ),
            onClickTop = ShowTxHistoryTransitionLaunch(scope, bottomBarVisibility, transitionState)
        )
        Spacer(modifier = Modifier.height(15.dp))
        // visible follows targetState, not the animated values, so the pill starts its 300 ms fade
        // as soon as the exit is requested.
        if (deviceGroupState.status !is DeviceGroupStatus.UnRestricted.OK) {
            AnimatedVisibility(
                visible = !transitionState.targetState,
                exit = fadeOut(animationSpec = tween(300)),
                content = { with(DeviceStatusPill(deviceGroupState)) { Content() } })
        }
        // A weighted spacer takes whatever height is left below the content.
        Spacer(modifier = Modifier.weight(1f, true))
    }
}
