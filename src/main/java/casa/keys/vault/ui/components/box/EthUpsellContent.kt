/*
 * Builds a full-screen ETH vault upsell: a back bar, a preview keyset card filled with fixed
 * sample values, centred body text and two buttons stacked at the bottom. The preview card and the
 * learn-more button do nothing when tapped. The upgrade button finds the hosting ReduxBaseActivity
 * and asks the keyset composite held by Dispatcher for the ETH device-group update action. It then
 * hands that action to the activity's actionProgress with a callback. A failed action goes to the
 * common error handler, and a successful one pops the back stack to leave this screen.
 */
package casa.keys.vault.ui.components.box

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import casa.keys.vault.DeviceGroupStatus
import casa.keys.vault.Name
import casa.keys.vault.R
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.model.DeviceGroup
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.Dispatcher
import casa.keys.vault.redux.impl.composite.DeviceGroupState
import casa.keys.vault.safeLet
import casa.keys.vault.ui.components.KeysetButton
import casa.keys.vault.ui.components.buttons.CasaButtons
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.util.Space
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.navigation.BackNavigationBar
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.util.keysetComposite
import casa.keys.vault.viewmodel.DeviceGroupUIModel
import casa.keys.vault.viewmodel.WalletBalanceUIModel

import org.joda.time.DateTime

@Composable
fun EthUpsellContent(
    navController: NavController
) {
    // The context is read here during composition because LocalContext.current can only be read in
    // composable scope, and the upgrade onClick lambda below is not composable.
    val context = LocalContext.current

    Box(
        Modifier
            .background(
                color = MaterialTheme.casaColors.backgroundVariant
            )
            .fillMaxSize()
            .padding(horizontal = 20.dp)
    ) {
        Column {
            BackNavigationBar(
                modifier = Modifier.padding(8.dp),
                onBackPressed = { navController.popBackStack() }
            )
            // The card shows sample data, not a real vault: a zero ETH balance, an OK status,
            // three required signatures and no keys. DateTime.now() runs again on every
            // recomposition, so the timestamps change each time.
            KeysetButton(
                modifier = Modifier.align(Alignment.CenterHorizontally),
                model = DeviceGroupUIModel(
                    titleRes = R.string.eth_vault,
                    balance = WalletBalanceUIModel(false, "0 ETH", "\$0", -1),
                    numKeysForStatus = 3,
                    deviceGroupState = DeviceGroupState(
                        status = DeviceGroupStatus.UnRestricted.OK,
                        name = Name.ExplicitName("ETH Vault"),
                        deviceGroup = DeviceGroup(
                            id = "",
                            label = "ETH Vault",
                            requiredSignatures = 3,
                            expectedLocationTypes = listOf(),
                            createdAt = DateTime.now().toString(),
                            updatedAt = DateTime.now().toString(),
                            userId = ""
                        ),
                        keys = listOf()
                    )
                ),
                onClick = {}
            )

            // A weight of 1 with fill set to true gives this Box all the height the bar, card and
            // buttons leave over. That pushes the two buttons to the bottom and centres the body
            // text in the gap.
            Box(modifier = Modifier.weight(1f, true)) {
                Text(
                    text = stringResource(R.string.eth_upsell_body),
                    modifier = Modifier
                        .align(Alignment.Center)
                        .scrollable(
                            state = ScrollableState({ it }),
                            orientation = Orientation.Vertical,
                        )
                        .padding(start = 20.dp, end = 20.dp),
                    color = Color.White,
                    fontSize = 18.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 30.sp,
                    style = MaterialTheme.typography.h1
                )
            }
            OnBackgroundOutlinedButton(
                text = stringResource(id = R.string.learn_more_caps),
                modifier = Modifier
                    .fillMaxWidth(0.9F)
                    .align(Alignment.CenterHorizontally),
                onClick = {}
            )
            Space(12)
            // The `as?` cast gives null when the context's activity is not a ReduxBaseActivity.
            // The `?.` call gives null when Dispatcher holds no keyset composite. Both values then
            // go to safeLet with the block that starts the action.
            CasaButtons.LargeSolidWhite(
                text = stringResource(id = R.string.upgrade_and_unlock_eth_caps),
                modifier = Modifier
                    .align(Alignment.CenterHorizontally),
                onClick = {
                    val activity: ReduxBaseActivity? = context.getActivity() as? ReduxBaseActivity
                    val keysetComposite = Dispatcher.keysetComposite
                    safeLet(activity, keysetComposite?.getEthDeviceGroupUpdateAction()) { reduxActivity, action ->
                        reduxActivity.actionProgress(action) { _, a ->
                            val actionState = a.state
                            // The `when` has no else branch, so states that are neither a finished
                            // failure nor a finished success reach no branch and only reach the
                            // isDone result below.
                            when {
                                actionState is Action.State.Finished.Failure -> {
                                    // The `as?` cast passes null to the handler when the stored
                                    // error is a Throwable but not an Exception.
                                    reduxActivity.commonErrorHandler(actionState.e as? Exception)
                                }

                                actionState is Action.State.Finished.Success -> {
                                    navController.popBackStack()
                                }
                            }

                            // The callback's last expression is its result, so actionProgress gets
                            // back the action's isDone flag on every call.
                            a.isDone
                        }
                    }
                }
            )
            Space(20)
        }
    }
}
