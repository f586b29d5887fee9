/*
 * Shows a bottom sheet of sub-account actions for the sub-account held by the view model, with
 * each button shown only when that sub-account's matching flag allows it. Every button first pops
 * the sheet off the nav stack and then either opens another screen or starts an update. The add
 * and rename buttons start activities keyed by the sub-account's ids. The activate toggle
 * dispatches an update action, shows a progress dialog, and listens to the action through a
 * java.util.Observer to pick a success screen or an error path.
 */
package casa.keys.vault.ui.components.transactions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.navigation.NavController
import casa.keys.vault.R
import casa.keys.vault.activity.BaseActivity
import casa.keys.vault.activity.GenericSuccessActivity
import casa.keys.vault.activity.MainActivity
import casa.keys.vault.activity.ReduxBaseActivity
import casa.keys.vault.activity.SubAccountNameEntryActivity
import casa.keys.vault.activity.SubaccountsInfoActivity
import casa.keys.vault.redux.Action
import casa.keys.vault.redux.impl.action.UpdateWalletAccountCollectionAction
import casa.keys.vault.ui.horizStartActivity
import casa.keys.vault.ui.showProgress
import casa.keys.vault.ui.components.buttons.OnBackgroundOutlinedButton
import casa.keys.vault.ui.components.util.getActivity
import casa.keys.vault.ui.theme.casaColors
import casa.keys.vault.util.commonErrorHandler
import casa.keys.vault.viewmodel.transactions.SubaccountItemData
import casa.keys.vault.viewmodel.transactions.SubaccountTransactionHistoryViewModel
import java.util.Observable
import java.util.Observer
import kotlinx.coroutines.delay

/**
 * Renders nothing when the view model has no sub-account; otherwise renders a column of up to
 * three full-width outlined buttons with 12dp gaps.
 */
@Composable
fun EditSubAccountBottomSheet(
    navController: NavController,
    viewModel: SubaccountTransactionHistoryViewModel
) {
    // The hard cast throws if the hosting context is not a MainActivity, so this sheet may only be
    // shown from that activity.
    val activity = LocalContext.current.getActivity() as MainActivity

    // The value is read once here, and every click handler below captures this same snapshot
    // rather than re-reading the view model.
    val subaccount = viewModel.subaccount.value
    if (subaccount != null) {
        Column(
            modifier = Modifier
                .wrapContentHeight()
                .fillMaxWidth()
                .background(MaterialTheme.casaColors.backgroundVariant),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The top gap is unconditional, so the sheet keeps this padding even when no button is
            // shown.
            Spacer(
                modifier = Modifier
                    .height(12.dp)
            )

            // The sheet is popped before the ids are checked, so when walletGroupId is null the
            // sheet still closes and no screen opens.
            if (subaccount.canAddSubAccount) {
                OnBackgroundOutlinedButton(
                    text = stringResource(id = R.string.add_subaccount_titlecase),
                    modifier = Modifier
                        .fillMaxWidth(0.90f)
                        .align(Alignment.CenterHorizontally),
                    onClick = {
                        navController.popBackStack()
                        subaccount.ids
                            ?.walletGroupId
                            ?.also { groupId ->
                                activity.horizStartActivity(
                                    SubaccountsInfoActivity.intent(
                                        context = activity,
                                        walletGroupId = groupId
                                    ),
                                )
                            }
                    }
                )
            }

            // The spacer sits inside the condition, so a gap appears only above a button that is
            // actually shown.
            if (subaccount.canEditName) {
                Spacer(
                    modifier = Modifier
                        .height(12.dp)
                )

                // As with the add button, a null walletAccountCollectionId closes the sheet
                // without opening the name editor.
                OnBackgroundOutlinedButton(
                    text = stringResource(id = R.string.edit_subaccount_name_titlecase),
                    modifier = Modifier
                        .fillMaxWidth(0.90f)
                        .align(Alignment.CenterHorizontally),
                    onClick = {
                        navController.popBackStack()
                        subaccount.ids
                            ?.walletAccountCollectionId
                            ?.also { accountCollectionId ->
                                activity.horizStartActivity(
                                    SubAccountNameEntryActivity.intentEdit(
                                        activity,
                                        accountCollectionId
                                    )
                                )
                            }
                    }
                )
            }

            // This button dispatches an update instead of navigating, and it reports the result
            // through an observer on the action.
            if (subaccount.canToggleSubAccountActive) {
                Spacer(
                    modifier = Modifier
                        .height(12.dp)
                )

                // The label describes the action that will happen: an active sub-account shows
                // deactivate and an inactive one shows reactivate.
                val buttonTextResId = if (subaccount.subAccountIsActive) {
                    R.string.deactivate_subaccount
                } else {
                    R.string.reactivate_subaccount
                }

                // The observer is attached before the action is dispatched, so no state change
                // made during dispatch goes unseen; the progress dialog is also created first, so
                // the observer can dismiss it.
                OnBackgroundOutlinedButton(
                    text = stringResource(id = buttonTextResId),
                    modifier = Modifier
                        .fillMaxWidth(0.90f)
                        .align(Alignment.CenterHorizontally),
                    onClick = {
                        navController.popBackStack()

                        activity as ReduxBaseActivity

                        // UI Updates
                        val minimumAnimationTime = 0L

                        // Update
                        val walletAccountCollectionId =
                            subaccount.ids?.walletAccountCollectionId ?: ""
                        val action = UpdateWalletAccountCollectionAction(
                            walletAccountCollectionId = walletAccountCollectionId,
                            name = null,
                            active = !subaccount.subAccountIsActive
                        )

                        // Show progress
                        val progressDialog = showProgress(
                            activity, activity.getString(R.string.updating_ellipse)
                        )

                        val observer = object : Observer {
                            // Runs on each notification from the action. Success opens a result
                            // screen. Any other state goes to commonErrorHandler, which gets the
                            // throwable only when the state is a Failure holding an Exception, and
                            // null otherwise.
                            override fun update(obj: Observable?, arg: Any?) {
                                if (action.state is Action.State.Finished.Success) {
                                    val vaultActivity = activity

                                    // This flag is the value captured before the toggle. For
                                    // example, true means the action sent active = false, so the
                                    // deactivated screen is shown.
                                    if (subaccount.subAccountIsActive) {
                                        vaultActivity.horizStartActivity(
                                            GenericSuccessActivity.intent(
                                                context = activity,
                                                title = R.string.successfully_deactivated_subaccount,
                                                message = R.string.successfully_deactivated_subaccount_msg,
                                                buttonText = R.string.continue_titlecase,
                                            )
                                        )
                                    } else {
                                        // The reactivated screen passes a null message, while the
                                        // deactivated screen supplies one.
                                        vaultActivity.horizStartActivity(
                                            GenericSuccessActivity.intent(
                                                context = activity,
                                                title = R.string.successfully_reactivated_subaccount,
                                                message = null,
                                                buttonText = R.string.continue_titlecase
                                            )
                                        )
                                    }
                                } else {
                                    (activity as BaseActivity).commonErrorHandler(
                                        (action.state as? Action.State.Finished.Failure)?.e as? Exception
                                    ) {}
                                }

                                // Cleanup waits for isDone, so the dialog stays up through any
                                // earlier notifications; it is then scheduled through
                                // activity.main.
                                if (action.isDone) {
                                    activity.main {
                                        // minimumAnimationTime is 0, so this check is false and no
                                        // delay happens; a positive value would keep the dialog
                                        // visible that many milliseconds longer.
                                        if (minimumAnimationTime > 0)
                                            delay(minimumAnimationTime)

                                        // Removing the observer stops later notifications from
                                        // opening duplicate screens or repeating the error
                                        // handling.
                                        action.deleteObserver(this)

                                        progressDialog.dismiss()
                                    }
                                }
                            }
                        }
                        action.addObserver(observer)

                        activity.dispatcher.dispatchHighPriority(action)
                    }
                )
            }

            // The bottom gap keeps 12dp of padding below the last visible button.
            Spacer(
                modifier = Modifier
                    .height(12.dp)
            )
        }
    }
}
